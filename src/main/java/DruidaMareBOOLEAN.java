/*
 * Puts a Boolean into the output with setCampo. An IMareDTO input has its named field read with
 * false as the default, and the field is set only when that read is non-null. Any other input is
 * cast to Boolean and set as it is.
 */
import es.calteto.druida.DruidaFormatoObjeto;
import es.calteto.mare.common.dto.IMareDTO;

public class DruidaMareBOOLEAN extends DruidaFormatoObjeto {
    public void formatea(String nombreCampo, Object dtoIn) throws Exception {
        if (dtoIn instanceof IMareDTO) {
            IMareDTO dto = (IMareDTO) dtoIn;
            if (dto != null && dto.getBoolean(nombreCampo, new Boolean(false)) != null)
            {
                Boolean bool = dto.getBoolean(nombreCampo, new Boolean(false));
                setCampo(nombreCampo, bool);
            }
        } else
            setCampo(nombreCampo, (Boolean)dtoIn);
    }
}
