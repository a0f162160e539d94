/*
 * Energeo section of a card, read from the energeo JSON object: fee price lists plus an expiry
 * date.
 */
package leclerc.siplec.ccpro.utils.cartes.structuresiplec;

import java.util.ArrayList;
import java.util.Date;

public class CarteEnergeo {
	public ArrayList<Tarif> fraisEmissionEnergeo;
	public ArrayList<Tarif> fraisReemissionEnergeo;
	public ArrayList<Tarif> fraisGestionEnergeo;
	public ArrayList<Tarif> fraisGestionPrefEnergeo;
	public ArrayList<Tarif> fraisRenouvellementEnergeo;
	public Date dateExpirationEnergeo;
}
