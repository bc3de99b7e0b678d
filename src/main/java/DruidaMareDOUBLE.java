/*
 * Puts a Double into the output with setCampo. An IMareDTO field is read with default 0 and set
 * when non-null. Any other input is cast to Double and set directly.
 */
import es.calteto.druida.DruidaFormatoObjeto;
import es.calteto.mare.common.dto.IMareDTO;

public class DruidaMareDOUBLE extends DruidaFormatoObjeto {
    public void formatea(String nombreCampo, Object dtoIn) throws Exception {

        if (dtoIn instanceof IMareDTO) {

            IMareDTO dto = (IMareDTO) dtoIn;
            if (dto != null && dto.getDouble(nombreCampo, new Double("0")) != null)
            {
                Double d = dto.getDouble(nombreCampo, new Double("0"));
                setCampo(nombreCampo, d);
            }

        } else
            setCampo(nombreCampo, (Double)dtoIn);
    }
}
