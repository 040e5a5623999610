package it.obneno.ticketcrociere.common.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Contenitore di funzioni generiche.
 * Per quelle addette alla visualizzazione dei numeri si usa il locale passato, in modo tale che parli con la lingua locale
 */
public class GenericUtilities {

    /**
     * Formatta un float a seconda della lingua e della quantità di decimali
     */
    public static String formatNumber(Locale currentLocale, float numero){
        String toRet;
        // Whole values print with grouping and no decimals: 1234f gives "1,234" in an English
        // locale, 1234.5f gives "1,234.50". Floats beyond int range round to Integer.MAX_VALUE,
        // fail this check and print with two decimals.
        if(Math.round(numero) == numero) { // caso no virgola
            toRet = String.format(currentLocale, "%,d", Math.round(numero));
        }
        else{
            toRet = String.format(currentLocale, "%,.2f", numero);
        }
        return toRet;
    }

    /**
     * @param value valore in dp (solitamente pre definito in dimen.xml)
     * @return valore in pixel del valore in dp passato come parametro
     */
    public static int dpToPx(int value, Context context) {
        // The cast truncates: 3 dp at density 1.5 gives 4.5, returned as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    public static int pxToDp(int value, Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Divides by the logical density, as dpToPx multiplies by it: 100 px at density 2 gives 50.
        return Math.round(value / metrics.density);
    }

    /**
     * Funzione per convertire una data (passata come stringa, formato delle date in webservice) in una data leggibile secondo la lingua locale
     */
    public static String formatDate(String dateString, Context context, char separator) {
        try {
            Locale locale = context.getResources().getConfiguration().locale;
            // Input must be day-month-year with dashes. Text that does not parse is returned
            // unchanged.
            SimpleDateFormat myFormat = new SimpleDateFormat("dd-MM-yyyy", locale);
            Date date = myFormat.parse(dateString);
            DateFormat newFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
            // Only '/' is replaced. Locales whose short form uses another separator keep their
            // own.
            return newFormat.format(date).replace('/', separator);
        } catch (ParseException e) {
            e.printStackTrace();
            return dateString;
        }
    }

    /**
     * Come sopra, ma senza sostituire il separatore
     */
    public static String formatDate(String dateString, Context context) {
        try {
            Locale locale = context.getResources().getConfiguration().locale;
            SimpleDateFormat myFormat = new SimpleDateFormat("dd-MM-yyyy", locale);
            Date date = myFormat.parse(dateString);
            DateFormat newFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
            return newFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return dateString;
        }
    }

    /**
     * Stesso metodo del precedente, ma con la possibilità di passare il pattern in input e quello in output
     * @param dateInputPattern il pattern con cui è scritto l'input
     * @param dateStringOutputPattern i pattern con cui formattare l'output
     * @return data formattata secondo il pattern di output
     */
    public static String formatDate(String dateString, Context context, String dateInputPattern, String dateStringOutputPattern){
        try {
            Locale locale = context.getResources().getConfiguration().locale;
            SimpleDateFormat myFormat = new SimpleDateFormat(dateInputPattern, locale);
            Date date = myFormat.parse(dateString);
            SimpleDateFormat newFormat = new SimpleDateFormat(dateStringOutputPattern, locale);
            return newFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return dateString;
        }
    }

    /**
     * Stesso metodo del precedente, ma con un solo pattern
     * @param pattern il pattern di input e output
     * @return data formattata secondo il pattern
     */
    public static String formatDate(String dateString, Context context, String pattern){
        return formatDate(dateString, context, pattern, pattern);
    }

	public static String formatTime(String timeString, Context context) {
		try {
            Locale locale = context.getResources().getConfiguration().locale;
			SimpleDateFormat myFormat = new SimpleDateFormat("HH:mm", locale);
			Date time = myFormat.parse(timeString);
			// Output follows the locale's short time style. Text that does not parse is returned
			// as given.
			DateFormat newFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
			return newFormat.format(time);
		} catch (ParseException e) {
			e.printStackTrace();
			return timeString;
		}
	}

    public static String getBase64FromResource(Context context, int resource){
        // A resource that does not decode to a bitmap leaves icon null, and compress then throws.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), resource);

        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument. Base64.DEFAULT inserts line breaks
        // into the encoded text.
        icon.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
        byte[] b = byteArrayBitmapStream.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }
}
