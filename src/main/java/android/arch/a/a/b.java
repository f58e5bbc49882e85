/*
 * Keeps entries as a doubly linked chain of nodes, with the first node in a and the last in b_3.
 * The chain can be walked forward, backward, or with an iterator that reads the head at its first
 * call. Each iterator handed out is recorded in the weak map c with the flag false, so an iterator
 * no longer referenced can drop from the map. Equality and text output are both built on the
 * forward walk.
 */
package android.arch.a.a;

import android.support.annotation.RestrictTo;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/** Linked entries that can be iterated in insertion order and in reverse. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class b<K, V> implements Iterable<Map.Entry<K, V>> {
	private c<K, V> a;
	private c<K, V> b_3;
	private WeakHashMap<Object, Boolean> c = new WeakHashMap();
	private int d = 0;
	public int a() {
		return this.d;
	}
	@Override
	public Iterator<Map.Entry<K, V>> iterator() {
		b.a iterator = new b
				.a(this.a, this.b_3);
		this.c.put(iterator, Boolean.valueOf(false));
		return iterator;
	}

	public Iterator<Map.Entry<K, V>> b() {
		b.b_2 iterator = new b
				.b_2(this.b_3, this.a);
		this.c.put(iterator, Boolean.valueOf(false));
		return iterator;
	}

	public b<K, V>.d c() {
		b<K, V>.d iterator = new b.d();
		this.c.put(iterator, Boolean.valueOf(false));
		return iterator;
	}

	public Map.Entry<K, V> d() {
		return this.a;
	}

	public Map.Entry<K, V> e() {
		return this.b_3;
	}

	/**
	 * Two instances are equal when they report the same count and their forward walks yield
	 * pairwise equal entries and end together.
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof b)) {
			return false;
		} else {
			b map = (b) obj;
			if (this.a() != map.a()) {
				return false;
			} else {
				Iterator thisIterator = this.iterator();
				Iterator thatIterator = map.iterator();

				while (thisIterator.hasNext() && thatIterator.hasNext()) {
					Map.Entry thisEntry = (Map.Entry) thisIterator.next();
					Object thatEntry = thatIterator.next();
					if (thisEntry == null && thatEntry != null
							|| thisEntry != null && !thisEntry.equals(thatEntry)) {
						return false;
					}
				}

				return !thisIterator.hasNext() && !thatIterator.hasNext();
			}
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		Iterator iterator = this.iterator();

		while (iterator.hasNext()) {
			sb.append(((Map.Entry) iterator.next()).toString());
			if (iterator.hasNext()) {
				sb.append(", ");
			}
		}

		sb.append("]");
		return sb.toString();
	}

	/**
	 * Forward walk that follows each node's c link from the first node to the last.
	 */
	static class a<K, V> extends b.e<K, V> {
		a(b.c<K, V> start, b.c<K, V> expectedEnd) {
			super(start, expectedEnd);
		}

		b.c<K, V> a(b.c<K, V> node) {
			return node.c;
		}
	}

	/**
	 * Walks from start and stops after returning expectedEnd: next hands back the current node and
	 * advances through the subclass's link only while the current node is not the end. With nodes
	 * A, B, C, a forward walk returns A and moves to B, returns B and moves to C, then returns C
	 * and sets the current node to null, so hasNext is false.
	 */
	private abstract static class e<K, V> implements Iterator {
		b.c<K, V> a;
		b.c<K, V> b;
		public Object next() {
			return this.a();
		}

		e(b.c<K, V> start, b.c<K, V> expectedEnd) {
			this.a = expectedEnd;
			this.b = start;
		}

		public boolean hasNext() {
			return this.b != null;
		}

		private b.c<K, V> b() {
			return this.b != this.a && this.a != null ? this.a(this.b) : null;
		}

		abstract b.c<K, V> a(b.c<K, V> node);

		public Map.Entry<K, V> a() {
			b.c result = this.b;
			this.b = this.b();
			return result;
		}
	}

	/**
	 * Backward walk that follows each node's d link, created from the last node toward the first.
	 */
	private static class b_2<K, V> extends b.e<K, V> {
		b_2(b.c<K, V> start, b.c<K, V> expectedEnd) {
			super(start, expectedEnd);
		}

		b.c<K, V> a(b.c<K, V> node) {
			return node.d;
		}
	}

	/**
	 * Unlike the other walks, reads the head only on its first next, so a head set after creation
	 * is still seen. Later calls follow the forward link c and return null once past the end.
	 */
	private class d implements Iterator {
		private b.c<K, V> b_3;
		private boolean c = true;

		public Object next() {
			return this.a();
		}

		public boolean hasNext() {
			return this.c ? b.this.a != null : this.b_3 != null
					&& this.b_3.c != null;
		}

		public Map.Entry<K, V> a() {
			if (this.c) {
				this.c = false;
				this.b_3 = b.this.a;
			} else {
				this.b_3 = this.b_3 != null ? this.b_3.c : null;
			}
			return this.b_3;
		}
	}

	static class c<K, V> implements Map.Entry<K, V> {
		K a;
		V b;
		b.c<K, V> c;
		b.c<K, V> d;

		public K getKey() {
			return this.a;
		}

		public V getValue() {
			return this.b;
		}

		public V setValue(V value) {
			throw new UnsupportedOperationException("An entry modification is not supported");
		}

		public String toString() {
			return this.a + "=" + this.b;
		}

		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof b.c)) {
				return false;
			} else {
				b.c entry = (b.c) obj;
				// Compares the key, then the value, with equals; links to neighbouring nodes play
				// no part.
				return !this.a.equals(entry.a) ? false : this.b.equals(entry.b);
			}
		}
	}
}
