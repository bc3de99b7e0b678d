/*
 * Puts a Float into the output with setCampo. An IMareDTO field is read with default 0.0 and set
 * when non-null. Any other input is cast to Float and set directly.
 */
import es.calteto.druida.DruidaFormatoObjeto;
import es.calteto.mare.common.dto.IMareDTO;

public class DruidaMareFLOAT extends DruidaFormatoObjeto {
    public void formatea(String nombreCampo, Object dtoIn) throws Exception {

        if (dtoIn instanceof IMareDTO) {

            IMareDTO dto = (IMareDTO) dtoIn;
            if (dto != null && dto.getFloat(nombreCampo, new Float("0.0")) != null)
            {
                Float f = dto.getFloat(nombreCampo, new Float("0.0"));
                setCampo(nombreCampo, f);
            }

        } else
            setCampo(nombreCampo, (Float)dtoIn);
    }
}
