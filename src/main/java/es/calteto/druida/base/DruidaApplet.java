package es.calteto.druida.base;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

/**
 * Applet Druida de cliente enriquecido. Interface con los conectores y obtiene un DruidaStub
 */
public abstract class DruidaApplet extends JApplet {

    private BorderLayout borderLayout = new BorderLayout();

    private Frame elPadre = null;

    private es.calteto.druida.util.DruidaStub stub = null;

    /**
     * Destruye (destroy) todos los componentes del Applet
     */
    public void destroy() {
        // Only the local copy of the component array is cleared; the components stay attached to
        // the applet, so this does not remove them from the container.
        Component[] componentes = getComponents();
        int num = getComponentCount();
        for (int i = 0; i < num; i++) {
            componentes[i] = null;
        }
    }

    /**
     * Imprime un mensaje de error
     *
     * @param mensag Mensaje a mostrar.
     */
    public void drError(String mensag) {
        try {
            JOptionPane.showMessageDialog(this, mensag, "Error", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            System.err.println("Imposible mostrar el error " + mensag);
            System.err.println("Motivo: " + e.toString());

        }
    }

    /**
     * Ejecuta el applet
     *
     * @throws Exception En caso de error.
     */
    protected abstract void ejecutar() throws Exception;

    /**
     * Obtiene informacion sobre una applet
     *
     * @return Una serie de caracteres que contiene informacion sobre el applet
     */
    public String getAppletInfo() {
        return "Applet Druida";
    }

    /**
     * Obtiene el Frame del contenedor
     *
     * @return El Frame del contenedor
     */
    public Frame getFrame() {
        return elPadre;
    }

    /**
     * Obtiene el objeto recibido al llamar a la url proporcionada
     *
     * @param urlIN Direccion a la que llamar.
     * @param objIN Objeto que se entrega con la llamada.
     * @return Objeto Devuelto por el servlet.
     * @throws Exception En caso de error.
     */
    public Object getObjeto(String urlIN, Object objIN) throws Exception {

        // Each call replaces the stored stub with a new one bound to this URL, so getStub
        // afterwards returns the stub of the last call, not one set through setStub.
        stub = new es.calteto.druida.util.DruidaStub(new URL(urlIN));

        return stub.doPost(objIN);
    }

    /**
     * Obtiene el frame padre del Applet
     *
     * @return El frame padre del Applet.
     */
    protected Frame getParentFrame() {
        // The parent frame is looked up once and cached; later calls return the cached value even
        // if the applet is moved to another container.
        if (elPadre == null) {
            Component ct = this;
            // Walks up the parent chain until a Frame is found or the top is passed; if no
            // ancestor is a Frame, the cached value stays null and the lookup repeats next time.
            do {
                ct = ct.getParent();
            }
            while (!(ct instanceof Frame) && ct != null);
            elPadre = (Frame) ct;
        }
        return elPadre;
    }

    /**
     * Obtiene una referencia al Tunel HTTP con las credenciales de acceso.
     *
     * @return La instancia del Tunel.
     */
    public es.calteto.druida.util.DruidaStub getStub() {
        return stub;
    }

    /**
     * Inicia el Applet
     */
    public void init() {
        // The parent frame is resolved before lanzaInicio so that ejecutar can already use
        // getFrame.
        elPadre = getParentFrame();

        // Any failure during startup is shown in an error dialog instead of being thrown out of
        // init.
        try {
            lanzaInicio();
        } catch (Exception e) {
            drError(e.toString());
        }

    }

    /**
     * Lanza los procesos de inicializacion del Applet
     *
     * @throws Exception En caso de error.
     */
    private void lanzaInicio() throws Exception {
        // The layout must be set before ejecutar, since subclasses add their components inside
        // ejecutar.
        getContentPane().setLayout(borderLayout);
        ejecutar();
    }

    /**
     * Establece la referencia al Tunel HTTP con las credenciales de acceso
     *
     * @param valIN Instancia del tunel.
     */
    public void setStub(es.calteto.druida.util.DruidaStub valIN) {
        stub = valIN;
    }

}
