package leclerc.siplec.ccpro.utils.scripts;

import java.util.ArrayList;
import java.util.List;

/**
 * Job script of the platform; JobContext is the report of one run.
 */
public class JobScript {

	/**
	 * Compte les entrées traitées avec succès et garde le message de chaque entrée en erreur.
	 */
	public static class JobContext {
		private long nbOK;
		private final List<String> errors = new ArrayList<>();

		public void reportOK() {
			nbOK++;
		}

		public void reportKO(String message) {
			errors.add(message);
		}

		public long getNbOK() {
			return nbOK;
		}

		public List<String> getErrors() {
			return errors;
		}
	}
}
