/*
 * Checks CombinedContext chains built as (newest, rest), where abc holds c as the newest and a as
 * the oldest. The tests check that lookup returns the newest element for a key, that fold and
 * toString run oldest first, and that minusKey drops one element. When only one element is left,
 * minusKey gives that bare element; when the key is absent, it returns the same object. The last
 * test checks that equality and hashCode ignore order.
 */
package context

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.CoroutineContext

class CombinedContextTest {

    /**
     * Key has no equals override, so every Key() is a distinct key that matches only itself.
     */
    private class Key : CoroutineContext.Key<Element>

    private class Element(override val key: Key, private val name: String) : CoroutineContext.Element {
        override fun toString() = name
    }

    private val a = Element(Key(), "a")
    private val b = Element(Key(), "b")
    private val c = Element(Key(), "c")
    private val abc = CombinedContext(c, CombinedContext(b, a))

    @Test
    fun getFindsNewestFirst() {
        // This element shares a's key, so it shadows a in lookups.
        val newerA = Element(a.key, "a2")
        val context = CombinedContext(newerA, abc)
        assertSame(newerA, context[a.key])
        assertSame(b, context[b.key])
        // A fresh Key() matches no element.
        assertNull(abc[Key()])
    }

    @Test
    fun foldAndToStringGoOldestToNewest() {
        assertEquals("abc", abc.fold("") { acc, element -> acc + element })
        assertEquals("[a, b, c]", abc.toString())
    }

    @Test
    fun minusKeyRemovesOneElement() {
        assertEquals(CombinedContext(c, a), abc.minusKey(b.key))
        assertEquals(CombinedContext(b, a), abc.minusKey(c.key))
        // Removing from a pair leaves the remaining element itself, not a one-element
        // CombinedContext.
        assertSame(b, CombinedContext(b, a).minusKey(a.key))
        assertSame(abc, abc.minusKey(Key()))
    }

    @Test
    fun equalityAndHashCodeIgnoreOrder() {
        val cab = CombinedContext(b, CombinedContext(a, c))
        assertEquals(abc, cab)
        assertEquals(abc.hashCode(), cab.hashCode())
        // A context holding a subset of the elements is not equal.
        assertNotEquals(abc, CombinedContext(b, a))
        // Same size with one different element is not equal.
        assertNotEquals(abc, CombinedContext(c, CombinedContext(b, Element(Key(), "d"))))
    }
}
