/*
 * Boolean options of a card, each false when absent from the JSON.
 */
package leclerc.siplec.ccpro.utils.cartes.structuresiplec;

public class Options {
	public boolean lavage;
	public boolean achatBoutique;
	public boolean centreAuto;
}
