/*
 * A marker object whose equals is true only for null or itself, printing as "null".
 */
package unnamed;

// 表示 null 的标志对象
final class NullMarker {

	private NullMarker(byte b) {
	}

	public final boolean equals(Object obj) {
		if (obj != null && obj != this) {
			return false;
		}
		return true;
	}

	public final String toString() {
		return "null";
	}

	NullMarker() {
		this((byte) 0);
	}

}
