package matrix.util;

/**
 * Stand-in for the database kernel's error, which cannot be had here.
 */
public class MatrixException extends Exception {
	private static final long serialVersionUID = 1L;

	public MatrixException(String message) {
		super(message);
	}

	public MatrixException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
