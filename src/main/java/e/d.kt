package e

import androidx.activity.ComponentActivity

typealias d = ComponentActivity
