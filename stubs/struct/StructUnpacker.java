// Stand-in for the javastruct library (struct.*): reads struct objects and values from a byte array
// in the given byte order; each read continues where the last one stopped.
package struct;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StructUnpacker {
	private final ByteBuffer in;

	public StructUnpacker(byte[] data, ByteOrder order) {
		in = ByteBuffer.wrap(data).order(order);
	}

	/** Fills the object's @StructField fields in order; arrays and strings keep their allocated length. */
	public void readObject(Object o) throws StructException {
		try {
			for (Field f : StructPacker.fields(o.getClass())) {
				Object v = f.get(o);
				if (v == null && !f.getType().isPrimitive()) v = f.getType().newInstance();
				f.set(o, readValue(f.getType(), v));
			}
		} catch (BufferUnderflowException e) {
			throw new StructException("data too short for " + o.getClass().getName());
		} catch (ReflectiveOperationException e) {
			throw new StructException(e);
		}
	}

	private Object readValue(Class<?> t, Object v) throws StructException, ReflectiveOperationException {
		if (t == byte.class || t == Byte.class) return in.get();
		if (t == short.class || t == Short.class) return in.getShort();
		if (t == int.class || t == Integer.class) return in.getInt();
		if (t == long.class || t == Long.class) return in.getLong();
		if (t == float.class || t == Float.class) return in.getFloat();
		if (t == double.class || t == Double.class) return in.getDouble();
		if (t == char.class || t == Character.class) return in.getChar();
		if (t == boolean.class || t == Boolean.class) return in.get() != 0;
		if (v instanceof CString) {
			in.get(((CString) v).buffer);
		} else if (t.isArray()) {
			Class<?> c = t.getComponentType();
			for (int i = 0, n = Array.getLength(v); i < n; i++) {
				Object e = Array.get(v, i);
				if (e == null && !c.isPrimitive()) e = c.newInstance();
				Array.set(v, i, readValue(c, e));
			}
		} else {
			readObject(v);
		}
		return v;
	}

	public int readInt() throws IOException {
		if (in.remaining() < 4) throw new EOFException();
		return in.getInt();
	}
}
