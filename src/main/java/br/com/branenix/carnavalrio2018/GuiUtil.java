package br.com.branenix.carnavalrio2018;

import android.content.Context;

import br.com.branenix.carnavalrio2018.modelo.TiposServicos;
import br.com.branenix.carnavalrio2018.modelo.Translation;
import br.com.branenix.carnavalrio2018.repositorio.Repository;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Map pins and translated names shared by the map screens.
 */
public class GuiUtil {

    /**
     * Service types shown on the map take these colours in menu order (starting again after the
     * last); the others, seen only on a service's own map, are grey. Blocos are red.
     */
    private static final int[] SERVICE_PINS = {R.drawable.pin_azul, R.drawable.pin_verde, R.drawable.pin_laranja,
            R.drawable.pin_roxo, R.drawable.pin_ciano, R.drawable.pin_marrom, R.drawable.pin_grafite};

    private static final HashMap<String, BitmapDescriptor> pins = new HashMap<>();

    /**
     * Builds the pins: "localizacao" for blocos and one per service type name. getMapsPin reads
     * what the last call built.
     */
    public static HashMap<String, BitmapDescriptor> getMapsPins(Context context) {
        pins.clear();
        pins.put("localizacao", BitmapDescriptorFactory.fromResource(R.drawable.icon_localizacao));
        int onMap = 0;
        for (TiposServicos tipo : Repository.instance.getListaTiposServicos()) {
            int pin = tipo.getAppears_on_map() == 1 ? SERVICE_PINS[onMap++ % SERVICE_PINS.length] : R.drawable.pin_cinza;
            pins.put(tipo.getName(), BitmapDescriptorFactory.fromResource(pin));
        }
        return pins;
    }

    /** The pin for a service type name or "localizacao"; null (the map's default) for others. */
    public static BitmapDescriptor getMapsPin(String name) {
        return pins.get(name);
    }

    /**
     * The text whose location key ("pt", "en", "pt-BR" ...) has the locale's language, else the
     * first one, else "".
     */
    public static String getTranslation(List<Translation> translations, Locale locale) {
        for (Translation translation : translations) {
            String location = translation.getLocation();
            if (location != null && location.split("[-_]")[0].equalsIgnoreCase(locale.getLanguage())) {
                return translation.getText();
            }
        }
        return translations.isEmpty() ? "" : translations.get(0).getText();
    }
}
