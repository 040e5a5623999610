package it.obneno.ticketcrociere.common.model;

import android.content.Context;

import it.obneno.ticketcrociere.common.model.Choice.ChoiceType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the chosen values keyed by request parameter name, plus the ordered list of types the user
 * steps through.
 */
public class Filtro implements Serializable {

    private static final long serialVersionUID = -8616808460328625863L;

    private HashMap<String,Choice> mFiltro;
    private List<ChoiceType> mChoiceTypes;
    private ChoiceType mChoiceTypeThatGivesName;

    public Filtro(List<ChoiceType> types) {
        // Stores the caller's list itself, not a copy, so later changes to it show up here.
        mChoiceTypes = types;
        mFiltro = new HashMap<>();
    }

    public void setParam(Context context, ChoiceType type, Choice choice) {
        // The key is the parameter name, not the type. Setting DEPARTING_COUNTRY after DEPARTING
        // replaces the earlier choice, because both map to the same name.
        mFiltro.put(Choice.getParamNameByType(context, type), choice);
    }

    public void clearParam(Context context, ChoiceType type){
        mFiltro.remove(Choice.getParamNameByType(context, type));
    }

    /**
     * Builds the request parameters as parameter name to slug. An empty filter gives an empty map.
     */
    public HashMap<String, String> getParams() {
        HashMap<String, String> paramsHashMap = new HashMap<>();
        for (Map.Entry<String, Choice> entry : getFiltro().entrySet()) {
            paramsHashMap.put(entry.getKey(), entry.getValue().getSlug());
        }
        return paramsHashMap;
    }

    public HashMap<String, Choice> getFiltro(){
        return mFiltro;
    }

    public ChoiceType getTypeAt(int i){
        return mChoiceTypes.get(i);
    }

    public ChoiceType getPrevType(int i){
        // Null before the first type. A negative index throws.
        if(i==0)
            return null;
        return mChoiceTypes.get(i-1);
    }

    public ChoiceType getNextType(int i){
        // Null at the last index. An index past the end throws.
        if(i==mChoiceTypes.size()-1)
            return null;
        return mChoiceTypes.get(i+1);
    }

    public ChoiceType getLastType(){
        // Throws on an empty type list.
        return mChoiceTypes.get(mChoiceTypes.size()-1);
    }

    public String toString() {
        String toRet = "Filtro: ";
        for (String key : mFiltro.keySet()) {
            toRet += "(" + key + "=>" + mFiltro.get(key) + ")";
        }
        return toRet;
    }

    /**
     * @return Stringa da far vedere come nome del filtro. Il nome dipende dal tipo di choice che si è scelto (per esempio per i mesi viene mostrato il nome del mese, per le città partenza viene mostrata la città di partenza, ecc.).
     */
    public String getName(Context context){
        // setChoiceTypeThatGivesName must be called first, because a null type makes the switch
        // throw. Returns an empty string when no choice is stored for that type.
        String paramName = Choice.getParamNameByType(context, mChoiceTypeThatGivesName);
        String toRet = "";
        if(mFiltro.containsKey(paramName))
            toRet = mFiltro.get(paramName).getLabel();
        return toRet;
    }

    /**
     * setta il tipo di choice che determina il nome del filtro da mostrare a schermo
     */
    public void setChoiceTypeThatGivesName(ChoiceType choiceType) {
        mChoiceTypeThatGivesName = choiceType;
    }
}
