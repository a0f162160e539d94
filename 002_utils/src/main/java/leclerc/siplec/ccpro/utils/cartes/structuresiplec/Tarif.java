package leclerc.siplec.ccpro.utils.cartes.structuresiplec;

import java.util.Date;

/**
 * Un prix et sa date de début.
 */
public class Tarif {
	public double prix;
	public Date dateDebut;
}
