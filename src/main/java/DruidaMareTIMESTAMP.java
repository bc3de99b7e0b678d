import es.calteto.druida.DruidaFormatoObjeto;
import es.calteto.mare.common.dto.IMareDTO;

import java.sql.Timestamp;

/**
 * Puts a java.sql.Timestamp into the output with setCampo. A non-null IMareDTO property is cast to
 * Timestamp, so a property of any other type fails the cast. Non-DTO input is cast and set
 * directly.
 */
public class DruidaMareTIMESTAMP extends DruidaFormatoObjeto {
    public void formatea(String nombreCampo, Object dtoIn) throws Exception {

        if (dtoIn instanceof IMareDTO) {

            IMareDTO dto = (IMareDTO) dtoIn;
            if (dto != null && dto.getProperty(nombreCampo) != null)
            {
                Timestamp t = (Timestamp) dto.getProperty(nombreCampo);
                setCampo(nombreCampo, t);
            }

        } else
            setCampo(nombreCampo, (Timestamp)dtoIn);
    }
}
