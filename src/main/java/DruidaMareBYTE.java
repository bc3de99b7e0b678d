/*
 * Puts a Byte into the output with setCampo. An IMareDTO field is read with default 0 and set when
 * non-null. Any other input is cast to Byte and set directly.
 */
import es.calteto.druida.DruidaFormatoObjeto;
import es.calteto.mare.common.dto.IMareDTO;

public class DruidaMareBYTE extends DruidaFormatoObjeto {
    public void formatea(String nombreCampo, Object dtoIn) throws Exception {

        if (dtoIn instanceof IMareDTO) {

            IMareDTO dto = (IMareDTO) dtoIn;
            if (dto != null && dto.getByte(nombreCampo, new Byte("0")) != null)
            {
                Byte b = dto.getByte(nombreCampo, new Byte("0"));
                setCampo(nombreCampo, b);
            }

        } else
            setCampo(nombreCampo, (Byte)dtoIn);
    }
}
