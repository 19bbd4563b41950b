// Stand-in for the javastruct library (struct.*): thrown when an object cannot be packed or unpacked.
package struct;

public class StructException extends Exception {
	public StructException(String message) {
		super(message);
	}

	public StructException(Throwable cause) {
		super(cause);
	}
}
