/*
 * Puts a Long into the output with setCampo. An IMareDTO field is read with default 0 and set when
 * non-null. Any other input is cast to Long and set directly.
 */
import es.calteto.druida.DruidaFormatoObjeto;
import es.calteto.mare.common.dto.IMareDTO;

public class DruidaMareLONG extends DruidaFormatoObjeto {
    public void formatea(String nombreCampo, Object dtoIn) throws Exception {

        if (dtoIn instanceof IMareDTO) {

            IMareDTO dto = (IMareDTO) dtoIn;
            if (dto != null && dto.getLong(nombreCampo, new Long("0")) != null)
            {
                Long l = dto.getLong(nombreCampo, new Long("0"));
                setCampo(nombreCampo, l);
            }

        } else
            setCampo(nombreCampo, (Long)dtoIn);
    }
}
