/*
 * Eurotoll badge section of a card, filled by Jackson from the eurotoll object of the card JSON;
 * its price lists hold Tarif entries.
 */
package leclerc.siplec.ccpro.utils.cartes.structuresiplec;

import java.util.ArrayList;
import java.util.Date;

public class BadgeEurotoll {
	public String numBadgeEurotoll;
	public String statutBadgeEurotoll;
	public Date dateEncodageEurotoll;
	public Date dateStatutEurotoll;
	public ArrayList<Tarif> fraisGestionEurotoll;
	public ArrayList<Tarif> tarifQuinzaineEurotoll;
	public boolean factuQuinzaineEurotoll;
}
