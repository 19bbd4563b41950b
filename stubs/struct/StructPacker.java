// Stand-in for the javastruct library (struct.*): writes struct objects and values into one growing
// byte buffer in the given byte order.
package struct;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StructPacker {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteBuffer scratch;

	public StructPacker(ByteOrder order) {
		scratch = ByteBuffer.allocate(8).order(order);
	}

	/** The instance fields of the class marked @StructField, by ascending order. */
	static List<Field> fields(Class<?> c) throws StructException {
		if (c.getAnnotation(StructClass.class) == null) throw new StructException("not a @StructClass: " + c.getName());
		List<Field> list = new ArrayList<Field>();
		for (Field f : c.getDeclaredFields()) {
			if (f.getAnnotation(StructField.class) != null && !Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		Collections.sort(list, new Comparator<Field>() {
			public int compare(Field a, Field b) {
				return a.getAnnotation(StructField.class).order() - b.getAnnotation(StructField.class).order();
			}
		});
		return list;
	}

	/** Packs one object alone and returns its bytes. */
	public byte[] pack(Object o) throws StructException {
		writeObject(o);
		return toArray();
	}

	public void writeObject(Object o) throws StructException {
		try {
			for (Field f : fields(o.getClass())) writeValue(f.get(o));
		} catch (IllegalAccessException e) {
			throw new StructException(e);
		}
	}

	private void writeValue(Object v) throws StructException {
		if (v == null) throw new StructException("null struct field");
		if (v instanceof CString) {
			out.write(((CString) v).buffer, 0, ((CString) v).buffer.length);
		} else if (v.getClass().isArray()) {
			for (int i = 0, n = Array.getLength(v); i < n; i++) writeValue(Array.get(v, i));
		} else if (v instanceof Number || v instanceof Character || v instanceof Boolean) {
			scratch.clear();
			if (v instanceof Byte) scratch.put((Byte) v);
			else if (v instanceof Short) scratch.putShort((Short) v);
			else if (v instanceof Integer) scratch.putInt((Integer) v);
			else if (v instanceof Long) scratch.putLong((Long) v);
			else if (v instanceof Float) scratch.putFloat((Float) v);
			else if (v instanceof Double) scratch.putDouble((Double) v);
			else if (v instanceof Character) scratch.putChar((Character) v);
			else scratch.put((byte) ((Boolean) v ? 1 : 0));
			out.write(scratch.array(), 0, scratch.position());
		} else {
			writeObject(v);
		}
	}

	public void writeInt(int v) throws IOException {
		scratch.clear();
		scratch.putInt(v);
		out.write(scratch.array(), 0, 4);
	}

	public void writeIntArray(int[] a, int len) throws IOException {
		for (int i = 0; i < len; i++) writeInt(a[i]);
	}

	/** Everything written so far. */
	public byte[] toArray() {
		return out.toByteArray();
	}
}
