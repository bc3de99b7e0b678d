/*
 * Puts the records of a table field into the output. The input is cast to IMareDTO and its
 * property named nombreCampo is cast to RecordSet. The result of getRecords is passed to setCampo
 * when that property is present. With development tracing on, DES traces record the raw input, the
 * DTO, the searched name, the property and its records before the check, and the records again
 * afterwards.
 */
import es.calteto.druida.Contexto;
import es.calteto.druida.DruidaFormatoObjeto;
import es.calteto.druida.util.Marca;
import es.calteto.druida.util.Marcador;
import es.calteto.mare.common.dto.IMareDTO;
import es.calteto.mare.common.mii.services.jdbcservice.RecordSet;

import java.util.Date;

public class DruidaMareTABLA extends DruidaFormatoObjeto {
    public void formatea(String nombreCampo, Object dtoIn) throws Exception {

        if (Contexto.getTrazasEnCalienteDesa()) {
            Marca m = new Marca(new Date(), "", null, "", "EJ", "DruidaMareTABLA", "I", "-", "S",
                                (new StringBuffer("Dato: ")).append(dtoIn).toString());
            m.setTipoTraza("DES");
            Marcador.addMarca(m);
        }

        // There is no instanceof test here, unlike the scalar formatters, so input of another type
        // fails with ClassCastException, while null passes the cast.
        IMareDTO dtoOut = (IMareDTO) dtoIn;

        if (Contexto.getTrazasEnCalienteDesa()) {
            Marca m = new Marca(new Date(), "", null, "", "EJ", "DruidaMareTABLA", "I", "-", "S",
                                (new StringBuffer("dtoOut: ")).append(dtoOut).toString());
            m.setTipoTraza("DES");
            Marcador.addMarca(m);

            Marca m1 = new Marca(new Date(), "", null, "", "EJ", "DruidaMareTABLA", "I", "-", "S",
                                 (new StringBuffer("nombre buscado: ")).append(nombreCampo).toString());
            m1.setTipoTraza("DES");
            Marcador.addMarca(m1);

            Marca m2 = new Marca(new Date(), "", null, "", "EJ", "DruidaMareTABLA", "I", "-", "S",
                                 (new StringBuffer("Propiedad: ")).append(dtoOut.getProperty(nombreCampo)).toString());
            m2.setTipoTraza("DES");
            Marcador.addMarca(m2);

            // This trace and the closing one cast the property to RecordSet and call getRecords on
            // it, just as the output step does.
            Marca m3 = new Marca(new Date(), "", null, "", "EJ", "DruidaMareTABLA", "I", "-", "S",
                                 (new StringBuffer("getRecords: ")).append(((RecordSet)dtoOut.getProperty(nombreCampo)).getRecords()).toString());
            m3.setTipoTraza("DES");
            Marcador.addMarca(m3);
        }
        // Nothing is set when the DTO or its property is null.
        if (dtoOut != null && dtoOut.getProperty(nombreCampo) != null)
        {
            setCampo(nombreCampo, ((RecordSet)dtoOut.getProperty(nombreCampo)).getRecords());
        }

        // Records the list that was sent out, read again from the DTO.
        if (Contexto.getTrazasEnCalienteDesa()) {
            Marca m = new Marca(new Date(), "", null, "", "EJ", "DruidaMareTABLA", "I", "-", "S",
                                (new StringBuffer("Salida MARETABLE: ")).append(((RecordSet)dtoOut.getProperty(nombreCampo)).getRecords()).toString());
            m.setTipoTraza("DES");
            Marcador.addMarca(m);
        }
    }
}
