/*
 * Puts a java.sql.Date into the output with setCampo. A non-null IMareDTO property is cast to that
 * type, so a property of any other type fails the cast. Non-DTO input is cast and set directly.
 */
import es.calteto.druida.DruidaFormatoObjeto;
import es.calteto.mare.common.dto.IMareDTO;

import java.sql.Date;

public class DruidaMareDATE extends DruidaFormatoObjeto {
    public void formatea(String nombreCampo, Object dtoIn) throws Exception {

        if (dtoIn instanceof IMareDTO) {

            IMareDTO dto = (IMareDTO) dtoIn;
            if (dto != null && dto.getProperty(nombreCampo) != null)
            {
                Date d = (Date) dto.getProperty(nombreCampo);
                setCampo(nombreCampo, d);
            }

        } else
            setCampo(nombreCampo, (Date)dtoIn);
    }
}
