/*
 * Turns a text value into one typed entry of a new MareDTO. The suffix after '#' in nombreCampo
 * picks the type. The trimmed text of dtoIn is parsed into that type and stored under the part
 * before '#'. The DTO is then handed to setCampo under the full name. Unlisted types, and
 * MARETABLA, leave the DTO empty.
 */
import es.calteto.druida.DruidaFormatoObjeto;
import es.calteto.mare.common.data.IMareDataSet;
import es.calteto.mare.common.dto.MareDTO;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DruidaMareEntrada extends DruidaFormatoObjeto {
    public void formatea(String nombreCampo, Object dtoIn) throws Exception {

        // dtoIn must be non-null, since its toString is taken before any check.
        String valor = dtoIn.toString().trim();

        IMareDataSet dto = null;

        // El nombre llega con el formato "campo#TIPO"
        int index = nombreCampo.indexOf("#");
        // For example, "fecha#MAREDATE" gives type MAREDATE and output name fecha. A name without
        // '#' makes index -1, so substring(0, -1) throws StringIndexOutOfBoundsException.
        String tipoCampoRecibido = nombreCampo.substring(index + 1);
        String nombreCampOutput = nombreCampo.substring(0, index);

        dto = (IMareDataSet) new MareDTO();
        // new Boolean(String) yields true only for "true", in any letter case. The numeric
        // constructors below throw NumberFormatException on text that is not a number, and it
        // propagates to the caller.
        if (tipoCampoRecibido.equals("MAREBOOLEAN")) {
            dto.addProperty(nombreCampOutput, new Boolean(valor));
        } else if (tipoCampoRecibido.equals("MAREBYTE")) {
            dto.addProperty(nombreCampOutput, new Byte(valor));
        } else if (tipoCampoRecibido.equals("MAREDATE")) {
            // Day-first dd/MM/yyyy text is parsed in the default time zone and kept as a
            // java.sql.Date with the same millisecond value.
            Date d = (new SimpleDateFormat("dd/MM/yyyy")).parse(valor);
            dto.addProperty(nombreCampOutput, new java.sql.Date(d.getTime()));
        } else if (tipoCampoRecibido.equals("MAREDOUBLE")) {
            dto.addProperty(nombreCampOutput, new Double(valor));
        } else if (tipoCampoRecibido.equals("MAREFLOAT")) {
            dto.addProperty(nombreCampOutput, new Float(valor));
        } else if (tipoCampoRecibido.equals("MAREINTEGER")) {
            dto.addProperty(nombreCampOutput, new Integer(valor));
        } else if (tipoCampoRecibido.equals("MARELONG")) {
            dto.addProperty(nombreCampOutput, new Long(valor));
        } else if (tipoCampoRecibido.equals("MARESHORT")) {
            dto.addProperty(nombreCampOutput, new Short(valor));
        } else if (tipoCampoRecibido.equals("MARESTRING")) {
            dto.addProperty(nombreCampOutput, valor);
        } else if (tipoCampoRecibido.equals("MARETABLA")) {
        } else if (tipoCampoRecibido.equals("MARETIMESTAMP")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
            Date d = null;
            try {
                d = sdf.parse(valor);
            } catch (ParseException e) {
                d = null;
            }

            // A value that does not parse with the first pattern, or parses to exactly the epoch
            // instant, is re-read with the day-first pattern.
            if (d == null || d.getTime() == 0) {
                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                // If this pattern also fails, the ParseException propagates out of formatea.
                d = sdf.parse(valor);
            }
            dto.addProperty(nombreCampOutput, new Timestamp(d.getTime()));
        }

        // The key passed on still carries the #TYPE suffix, while the property inside the DTO uses
        // only the bare name.
        setCampo(nombreCampo, dto);
    }
}
