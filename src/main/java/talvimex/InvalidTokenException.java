/*
 * Checked exception thrown by Controller.ValidateToken when the token header does not match.
 */
package talvimex;

public class InvalidTokenException extends Exception {
	public InvalidTokenException()
	{}

	public InvalidTokenException(String message)
	{
	   super(message);
	}
}
