/*
 * CCPRO price lists of a card, read from its ccpro JSON object.
 */
package leclerc.siplec.ccpro.utils.cartes.structuresiplec;

import java.util.ArrayList;

public class CarteCCPro {
	public ArrayList<Tarif> tarifQuinzaineCcpro;
	public ArrayList<Tarif> tarifMensuelCcpro;
}
