/*
 * Carries the created object along with the outcome. Instances are built only through ok, fail and
 * skip, since the constructor is private, and result is null unless the type is SUCCESS.
 */
package leclerc.siplec.ccpro.utils.scripts;

/**
 * Résultat d'une création : l'objet créé en cas de succès, sinon l'erreur ou l'abandon (SKIP).
 */
public class CreationResult<T> extends HandlingResult {

	public final T result;

	private CreationResult(ResultType type, T result, String error, String code) {
		super(type, error, code);
		this.result = result;
	}

	public static <T> CreationResult<T> ok(T result) {
		return new CreationResult<>(ResultType.SUCCESS, result, null, null);
	}

	public static <T> CreationResult<T> fail(String error) {
		// Builds an error with a null code.
		return fail(error, null);
	}

	public static <T> CreationResult<T> fail(String error, String code) {
		return new CreationResult<>(ResultType.ERROR, null, error, code);
	}

	public static <T> CreationResult<T> skip() {
		return new CreationResult<>(ResultType.SKIP, null, null, null);
	}
}
