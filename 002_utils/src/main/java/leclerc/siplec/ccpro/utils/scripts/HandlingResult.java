/*
 * Outcome of handling one entry, read through isError, isSkip and isSuccess. SUCCESS is a single
 * shared instance with no message or code, while error() builds a new ERROR each time. The
 * constructor is protected so that CreationResult can add a payload.
 */
package leclerc.siplec.ccpro.utils.scripts;

/**
 * Résultat du traitement d'une entrée : SUCCESS, ERROR (avec message et code d'erreur) ou SKIP.
 */
public class HandlingResult {

	public enum ResultType {
		SUCCESS, ERROR, SKIP
	}

	/**
	 * Compare results with the is methods rather than ==, because CreationResult.ok builds other
	 * SUCCESS instances.
	 */
	public static final HandlingResult SUCCESS = new HandlingResult(ResultType.SUCCESS, null, null);

	public final ResultType type;
	public final String error;
	public final String code;

	protected HandlingResult(ResultType type, String error, String code) {
		this.type = type;
		this.error = error;
		this.code = code;
	}

	public static HandlingResult error(String error) {
		// Builds an ERROR with a null code.
		return error(error, null);
	}

	public static HandlingResult error(String error, String code) {
		return new HandlingResult(ResultType.ERROR, error, code);
	}

	public boolean isError() {
		return type == ResultType.ERROR;
	}

	public boolean isSkip() {
		return type == ResultType.SKIP;
	}

	public boolean isSuccess() {
		return type == ResultType.SUCCESS;
	}
}
