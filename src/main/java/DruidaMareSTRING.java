/*
 * Puts a String field into the output with setCampo. For an IMareDTO the value comes from
 * getString and is set only when non-null. Any other input is cast to String. When development
 * tracing is on, the DTO path records a DES trace before the read and another after it that
 * carries the value read.
 */
import es.calteto.druida.Contexto;
import es.calteto.druida.DruidaFormatoObjeto;
import es.calteto.druida.util.Marca;
import es.calteto.druida.util.Marcador;
import es.calteto.mare.common.dto.IMareDTO;

import java.util.Date;

public class DruidaMareSTRING extends DruidaFormatoObjeto {
    public void formatea(String nombreCampo, Object dtoIn) throws Exception {

        if (dtoIn instanceof IMareDTO) {

            if (Contexto.getTrazasEnCalienteDesa()) {
                StringBuffer buffer = new StringBuffer("DruidaMareSTRING - formatea(").append(nombreCampo).append(
                                                      ", ").append(dtoIn).append(")");
                Marca m = new Marca(new Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", buffer.toString());
                m.setTipoTraza("DES");
                Marcador.addMarca(m);
            }

            IMareDTO dto = (IMareDTO) dtoIn;
            // The field is read once for the test and again for the value that is set.
            if (dto != null && dto.getString(nombreCampo) != null)
            {
                String sct = (String) dto.getString(nombreCampo);
                setCampo(nombreCampo, sct);
            }

            // This trace reads the field a third time, so when nothing was set it still records
            // the value, appended as the text null.
            if (Contexto.getTrazasEnCalienteDesa()) {
                StringBuffer buffer = new StringBuffer("DruidaMareSTRING - formatea(").append(nombreCampo).append(", ").append(dtoIn).append(")=").append(dto.getString(nombreCampo));
                Marca m = new Marca(new Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", buffer.toString());
                m.setTipoTraza("DES");
                Marcador.addMarca(m);
            }

        } else
            setCampo(nombreCampo, (String)dtoIn);
    }
}
