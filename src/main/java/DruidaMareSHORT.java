/*
 * Puts a Short into the output with setCampo. An IMareDTO field is read with default 0 and set
 * when non-null. Any other input is cast to Short and set directly.
 */
import es.calteto.druida.DruidaFormatoObjeto;
import es.calteto.mare.common.dto.IMareDTO;

public class DruidaMareSHORT extends DruidaFormatoObjeto {
    public void formatea(String nombreCampo, Object dtoIn) throws Exception {

        if (dtoIn instanceof IMareDTO) {

            IMareDTO dto = (IMareDTO) dtoIn;
            if (dto != null && dto.getShort(nombreCampo, new Short("0")) != null)
            {
                Short s = dto.getShort(nombreCampo, new Short("0"));
                setCampo(nombreCampo, s);
            }

        } else
            setCampo(nombreCampo, (Short)dtoIn);
    }
}
