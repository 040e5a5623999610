/*
 * Holds one selectable filter value: a display label, a slug sent to the server, an optional image
 * URL, a type, and a free map of extra details. The static helpers turn a ChoiceType into string
 * resources: the web-service address that lists choices of that type, the filter title shown to
 * the user, and the request parameter name under which the slug is sent. All five DEPARTING
 * variants share one address, one title and one parameter name. Instances implement Serializable
 * so they can be written out with Java serialization.
 */
package it.obneno.ticketcrociere.common.model;

import android.content.Context;
import android.util.Log;

import it.obneno.ticketcrociere.R;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Class for single choice. Use Serializable
 */
public class Choice implements Serializable{

    /**
     * Default image URL, kept by the constructor that takes no imgUrl, marking a choice without an
     * icon.
     */
    public static final String NO_ICON = "-1";

    public enum ChoiceType{
        DESTINATION, MONTH, DEPARTING, DEPARTING_COUNTRY, DEPARTING_CONTINENT, DEPARTING_WORLD, DEPARTING_NEXT, CRUISE_LINE, HOLIDAY, SHIPS
    }

	private static final long serialVersionUID = 3736824839523218941L;
	
	private String mLabel;
	private String mSlug;
	private ChoiceType mType;
	private String mImgUrl = NO_ICON;
    /**
     * Extra per-choice details keyed by name; getInfoSpecifiche returns null for a key never
     * added, and adding an existing key replaces its value.
     */
    private HashMap<String, String> mInfoSpecifiche;
	
	/**
	 * Leaves mImgUrl at NO_ICON.
	 */
	public Choice(String label, String slug, ChoiceType type){
		mLabel = label;
		mSlug = slug;
		mType = type;
        mInfoSpecifiche = new HashMap<>();
	}
	
	public Choice(String label, String slug, String imgUrl, ChoiceType type){
		mLabel = label;
		mSlug = slug;
		mImgUrl = imgUrl;
		mType = type;
        mInfoSpecifiche = new HashMap<>();
	}

	public String getLabel(){
		return mLabel;
	}
	
	public String getSlug(){
		return mSlug;
	}
	
	public String getImgUrl(){
		return mImgUrl;
	}
	
	public ChoiceType getType(){
		return mType;
	}

    public void addInfoSpecifiche(String key, String value){
        mInfoSpecifiche.put(key, value);
    }

    public String getInfoSpecifiche(String key){
        return mInfoSpecifiche.get(key);
    }

	/**
	 * Returns the address of the service that lists choices of this type; every current enum
	 * constant has a case, so the empty-string default is reached only if new constants are added.
	 */
	public static String getWebserviceByType(Context context, ChoiceType currentChoiceType) {
        switch(currentChoiceType){
            case HOLIDAY:
                return context.getString(R.string.serverAddressPontiFeste);
            case CRUISE_LINE:
                return context.getString(R.string.serverAddressCompagnie);
            case SHIPS:
                return context.getString(R.string.serverAddressNavi);
            case MONTH:
                return context.getString(R.string.serverAddressPeriodi);
            case DEPARTING:
            case DEPARTING_COUNTRY:
            case DEPARTING_CONTINENT:
            case DEPARTING_WORLD:
            case DEPARTING_NEXT:
                return context.getString(R.string.serverAddressPartenze);
            case DESTINATION:
                return context.getString(R.string.serverAddressDestinazioni);
            default:
                return "";
        }
    }

	/**
	 * Filter title for the type; an unmatched type is logged and shown as "?".
	 */
	public static String getNameByType(Context context, ChoiceType type) {
		switch(type){
		case HOLIDAY:
			return context.getString(R.string.filtro_pontiFestivita);
		case CRUISE_LINE:
			return context.getString(R.string.filtro_compagnie_tit);
		case MONTH:
			return context.getString(R.string.filtro_mesi);
		case DEPARTING:
        case DEPARTING_COUNTRY:
        case DEPARTING_CONTINENT:
        case DEPARTING_WORLD:
        case DEPARTING_NEXT:
			return context.getString(R.string.filtro_cittaPartenza_tit);
		case DESTINATION:
			return context.getString(R.string.filtro_destinazioni);
        case SHIPS:
            return context.getString(R.string.filtro_navi_tit);
		default:
			Log.d("TC", "Choice: tipo "+type.toString()+" sconociuto");
			return "?";
		}
	}
	
	@Override
	public String toString(){
		// Only label and slug are printed; type and image URL are left out.
		return String.format("label:%s; slug:%s", this.getLabel(), this.getSlug());
	}

	/**
	 * Name of the request parameter carrying this choice's slug; Filtro uses it as its map key, so
	 * the five DEPARTING variants share one key and setting any of them replaces the others.
	 */
	public static String getParamNameByType(Context context, ChoiceType currentChoiceType) {
        switch(currentChoiceType){
            case HOLIDAY:
                return context.getString(R.string.reqParamPontefesta);
            case CRUISE_LINE:
                return context.getString(R.string.reqParamCompagnia);
            case SHIPS:
                return context.getString(R.string.reqParamNave);
            case MONTH:
                return context.getString(R.string.reqParamAnnomese);
            case DEPARTING:
            case DEPARTING_COUNTRY:
            case DEPARTING_CONTINENT:
            case DEPARTING_WORLD:
            case DEPARTING_NEXT:
                return context.getString(R.string.reqParamPartenza);
            case DESTINATION:
                return context.getString(R.string.reqParamCountry);
            default:
                return "";
        }
    }
}
