/*
 * Parses the cf_contenu JSON into public fields; nested objects map to the badge, card and option
 * classes.
 */
package leclerc.siplec.ccpro.utils.cartes.structuresiplec;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Carte lue depuis le JSON de cf_contenu ; les dates y sont au format dd/MM/yyyy.
 */
public class CarteSiplec {

	/**
	 * Keeps Jackson's default of failing on unknown properties, so a JSON field with no matching
	 * public field makes ofString throw.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));

	public String contratNumero;
	public String numeroCarte;
	public String concaId;
	public String concaStatus;
	public Date concaDate;
	public Date concaDateExpedition;
	/**
	 * Reads as false when concaDuplicata is absent.
	 */
	public boolean concaDuplicata;
	public String concaOffre;
	public String concaBadge;
	public CarteEnergeo energeo;
	public BadgeLibert libert;
	public CarteCCPro ccpro;
	public BadgeEurotoll eurotoll;
	public Options options;

	public static CarteSiplec ofString(String json) throws JsonProcessingException {
		return MAPPER.readValue(json, CarteSiplec.class);
	}
}
