/*
 * LIBER-T badge section of a card, filled by Jackson from the libert object of the card JSON, with
 * its dates in the CarteSiplec format.
 */
package leclerc.siplec.ccpro.utils.cartes.structuresiplec;

import java.util.ArrayList;
import java.util.Date;

public class BadgeLibert {
	public String numBadgeLiberT;
	public String statutBadgeLiberT;
	public Date dateEncodageLiberT;
	public Date dateStatutLiberT;
	public ArrayList<Tarif> fraisGestionLiberT;
	public ArrayList<Tarif> tarifAnnuelliberT;
	public ArrayList<Tarif> tarifMensuelLiberT;
	public boolean factuMensuelLiberT;
}
