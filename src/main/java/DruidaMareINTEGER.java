/*
 * Puts an Integer into the output with setCampo. An IMareDTO field is read with default 0 and set
 * when non-null. Any other input is cast to Integer and set directly.
 */
import es.calteto.druida.DruidaFormatoObjeto;
import es.calteto.mare.common.dto.IMareDTO;

public class DruidaMareINTEGER extends DruidaFormatoObjeto {
    public void formatea(String nombreCampo, Object dtoIn) throws Exception {

        if (dtoIn instanceof IMareDTO) {

            IMareDTO dto = (IMareDTO) dtoIn;
            if (dto != null && dto.getInteger(nombreCampo, new Integer("0")) != null)
            {
                Integer i = dto.getInteger(nombreCampo, new Integer("0"));
                setCampo(nombreCampo, i);
            }

        } else
            setCampo(nombreCampo, (Integer)dtoIn);
    }
}
