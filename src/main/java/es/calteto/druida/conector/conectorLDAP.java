package es.calteto.druida.conector;

import es.calteto.druida.Contexto;
import es.calteto.druida.base.ConectorBase;
import es.calteto.druida.util.DruidaEncodingBase64;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class conectorLDAP implements ConectorBase{
    
    private String NombreServicio="";
    private Vector CamposEntrada,CamposSalida,Total;   
    private HashMap hSalida=new HashMap();
    private Vector vCSalida = new Vector();
    private String ldapHost  = "";
    private String ldapPort = "";
    private String ldapBaseDN = "";
    private String ldapUserDN = "";
    private String ldapPwdDN = "";
    private String ldapContexto = "";
    
    private Hashtable ldapEntorno;
    private Vector CamposTrama;

    String strCad = "";
    String strFiltro = "";
    DirContext ctx;
    
    private String strSeparadorItem = null;
    private boolean esElPrimero = true;
    
    private boolean enMayusculas = false;
    
    
    /** Creates a new instance of conectorLDAP */
    public conectorLDAP(){
    }
     
    public Object LanzaServicio(Propiedades objLDAP, Vector ve,Document doc,Vector vTramas, String codAleatorio,boolean swIndice,boolean swCache, HttpServletRequest peticion) throws Exception {
        try {
        	String strMayusculas = null;
        	try {
        		strMayusculas = Contexto.getPropiedad("LDAP.MAYUSCULAS");
        		if (strMayusculas != null && strMayusculas.equals("S")) {
        			enMayusculas = true;
        		}
        	} catch (Exception e) {
        		
        	}
            ldapHost = Contexto.getPropiedad("LDAP.HOST");
            ldapPort = Contexto.getPropiedad("LDAP.PORT");
            ldapBaseDN = Contexto.getPropiedad("LDAP.BASEDN");
            try {
            	ldapUserDN = Contexto.getPropiedad("LDAP.USER");
                ldapPwdDN = Contexto.getPropiedad("LDAP.PASSWORD");
            } catch (Exception e) {
            	
            }
            ldapContexto = Contexto.getPropiedad("LDAP.CONTEXT");
            
            
            this.NombreServicio=objLDAP.getNombreServicio();
            
            this.CamposEntrada=new Vector();
            this.CamposEntrada=objLDAP.getCamposEntrada();
            
            this.CamposSalida=new Vector();
            this.CamposSalida=objLDAP.getCamposSalida();
            DruidaCampo obj;
            int iSalida = CamposSalida.size();
            hSalida.clear();
            vCSalida.clear();
            for(int i=0;i<iSalida;i++)
            {
               obj = (DruidaCampo) CamposSalida.elementAt(i);
               hSalida.put(obj.getNombre(),"subido");
               vCSalida.addElement(obj.getNombre());
            }
            strCad = objLDAP.getJDBC();
            strFiltro = objLDAP.getTipoOCS();
            
            Element rowset = doc.createElement("ROWSET");
            try 
            {
            	// Los primeros valores de entrada sustituyen los '?' de la cadena
            	// y los siguientes los '?' del filtro
            	int numParamCadena = new StringTokenizer(strCad,"?").countTokens()-1;
            	int numParamFiltro = new StringTokenizer(strFiltro,"?").countTokens()-1;
            	// Un '?' al final no deja trozo detras: se cuenta aparte, como en conectorJDBC
            	if (strCad.endsWith("?")) numParamCadena++;
            	if (strFiltro.endsWith("?")) numParamFiltro++;
                
            	if (CamposEntrada.size()>ve.size())
                	throw new Exception("No se han informado todos los campos de entrada en el acceso a LDAP");
                
                
            		int iDesdeCadena = 0;
            		for (int i=0;i<numParamCadena;i++)
            		{
                        	int iPosicion = strCad.indexOf("?", iDesdeCadena);
                        	if (iPosicion!=-1)
                        	{
                            		String strAnterior = strCad.substring(0, iPosicion);
                            		String strPosterior = strCad.substring(iPosicion + 1);
                            		String strDato = (String) ve.elementAt(i);
                            		String strValorDN = (strDato == null) ? "null" : Rdn.escapeValue(strDato);
                            		strCad = strAnterior + strValorDN + strPosterior;
                            		iDesdeCadena = strAnterior.length() + strValorDN.length();
                            	}
            	}
            	int iTotal = numParamCadena + numParamFiltro;
            	int iDesdeFiltro = 0;
            	for (int i=numParamCadena;i<iTotal;i++)
            	{
                        int iPosicion = strFiltro.indexOf("?", iDesdeFiltro);
                        if (iPosicion!=-1)
                        {
                            String strAnterior = strFiltro.substring(0, iPosicion);
                            String strPosterior = strFiltro.substring(iPosicion + 1);
                            String strDato = (String) ve.elementAt(i);
                            String strValorFiltro = escapaFiltro(strDato);
                            strFiltro = strAnterior + strValorFiltro + strPosterior;
                            iDesdeFiltro = strAnterior.length() + strValorFiltro.length();
                        }
            	}
            	
            	// Guardamos el entorno para no tener que crearlo cada vez
            	if (ldapEntorno == null) 
            	{
	            	ldapEntorno = new Hashtable(11);
	                ldapEntorno.put(Context.INITIAL_CONTEXT_FACTORY, ldapContexto);
	                ldapEntorno.put(Context.PROVIDER_URL, "ldap://" + ldapHost + ":" + ldapPort + "/" + ldapBaseDN);
	              
	                // Autenticaci\u00F3n simple si hay usuario configurado
	                if (ldapUserDN.length() > 0)
	                {
			            ldapEntorno.put(Context.SECURITY_AUTHENTICATION, "simple");
		                ldapEntorno.put(Context.SECURITY_PRINCIPAL, ldapUserDN);
		                ldapEntorno.put(Context.SECURITY_CREDENTIALS, ldapPwdDN);
	                }
            	}
            	// Se crea un contexto nuevo en cada llamada
            	ctx = new InitialDirContext(ldapEntorno);
                if(objLDAP.getElementoOCS().equals("NODO"))
                {
                	rowset.setAttribute("ID", "nodos");
                    buscaNodo(rowset,doc,objLDAP);
                }
                else if(objLDAP.getElementoOCS().equals("ATRIBUTO"))
                {
                	rowset.setAttribute("ID", "atributos");
                	getAtributos(rowset,doc, objLDAP);
                }
                ctx.close();
            } 
            catch (NamingException e) { ldapEntorno = null; throw e; }
            catch (Exception e) { ldapEntorno = null; throw e; }
            finally { if (ctx != null) { try { ctx.close(); } catch (NamingException ce) { } ctx = null; } }
            return rowset;
        } 
        catch (NamingException e) { throw e; } 
        catch (Exception e) { throw e; }
    }
    
    
    private static String escapaFiltro(String valor)
    {
        if (valor == null) return "null";
        StringBuffer sb = new StringBuffer(valor.length());
        for (int i = 0; i < valor.length(); i++)
        {
            char c = valor.charAt(i);
            switch (c)
            {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\u0000': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    public void buscaNodo(Element padre,Document doc,Propiedades obj) throws NamingException,Exception
    {
    	//Specify the search scope
    	SearchControls constraints = new SearchControls(); 
        constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
        
        NamingEnumeration answer = ctx.search(strCad, strFiltro, constraints);
        printSearchEnumeration( answer, padre,doc,obj);
    }
    
    private void generaFinLinea(Propiedades objLDAP) throws Exception {
    	FileOutputStream flout = new FileOutputStream(Contexto.getPropiedad("TMP","UPLOAD")+"/"+objLDAP.getGeneraFichero(), true);
    	String strInforme = "";
    	strInforme += "\r\n";
    		
    	flout.write(strInforme.getBytes());
    	flout.flush();
    	flout.close(); 
    	esElPrimero = true;
    }
    
    private void generaObjetoCampo(Propiedades objLDAP, Element elemento, String valor, Document doc) throws Exception {
        if (objLDAP.getGeneraFichero()!=null) {
           	if (strSeparadorItem==null) {
           		NodeList nlsItem = doc.getElementsByTagName("FICHERO");
           		int ilsItem = nlsItem.getLength();
           		for (int i=0; i<ilsItem; i++) {
           			strSeparadorItem = ((Element)nlsItem.item(i)).getAttribute("separador");
           			if (strSeparadorItem!=null) {
           				if (strSeparadorItem.equals("TAB")) {
           					strSeparadorItem = "\t";
           				}
           			}
           		}
           		if (strSeparadorItem==null || strSeparadorItem.length()==0) strSeparadorItem = ",";
           	}
            //Estamos generando un fichero.
        	FileOutputStream flout = new FileOutputStream(Contexto.getPropiedad("TMP","UPLOAD")+"/"+objLDAP.getGeneraFichero(), true);
        	
        	String strInforme = "";
        	if (esElPrimero) strInforme += valor;
        	else strInforme += (strSeparadorItem+valor);
        	
        	esElPrimero = false;
        	flout.write(strInforme.getBytes());
        	flout.flush();
        	flout.close();
        } else {  
	        double version = objLDAP.getVersion();
	        if( version != 1.0  ){
	            Node nodo=doc.createTextNode(valor);
	            elemento.appendChild(nodo);
	        }else{     
	            elemento.setAttribute( "VALOR" , valor );
	        }
        }
    }
    
    public void getAtributos(Element padre,Document doc,Propiedades obj) throws NamingException , Exception
    {
      HashMap hCampos = new HashMap();
      Vector vRegistros = new Vector();
     
      Attributes answer = ctx.getAttributes(strCad);
      NamingEnumeration ne = answer.getAll();
      String strValor=null;
      boolean control = false;
      String strNombreAtributo=null;
      
      
      
      if (vCSalida.size()>0) control = true;
      while (ne.hasMore())
      {
          Vector vAtributos = new Vector();
          Attribute atributo = (Attribute) ne.next();
          strNombreAtributo=atributo.getID(); 
          vAtributos.addElement(strNombreAtributo);

          //Cabecera:
          Element row=doc.createElement("ROW");
          row.setAttribute("ID",strNombreAtributo);
          
          //Valores
          Vector vValores = new Vector();
          for (NamingEnumeration e = atributo.getAll(); e.hasMoreElements();)
          {
              Object o = e.nextElement(); 
              String tipo = o.getClass().getName();
              if (!tipo.equals("java.lang.String"))
              {
                  byte[] b =(byte[])o;
                  o = DruidaEncodingBase64.encodeBytes(b);
              }
              strValor=o.toString();
  
              vValores.addElement(strValor);

              Element objeto=doc.createElement("CAMPO");
              if (enMayusculas) {
              	strNombreAtributo = strNombreAtributo.toUpperCase();
              }
              objeto.setAttribute("NOMBRE", strNombreAtributo);
              objeto.setAttribute("TIPO", "STRING");
              if (obj.getVersion() != 1.0) {
                  objeto.appendChild(doc.createTextNode(strValor));
              } else {
                  objeto.setAttribute("VALOR", strValor);
              }
                 
              if (hSalida.get(strNombreAtributo)!=null)
              {
                  if (control)
                  {
                      int iSalida = vCSalida.size();
                      for(int i=0;i<iSalida;i++)
                      {
                          String pr = (String) vCSalida.elementAt(i);
                          if (pr.equals(strNombreAtributo))
                          {
                              Element child =(Element) objeto.cloneNode(true);
                              ArrayList vF = new ArrayList();
                              if (hCampos.get(strNombreAtributo)!=null)
                                 vF = (ArrayList)hCampos.get(strNombreAtributo);
                              vF.add(child);
                              hCampos.put(strNombreAtributo,vF);
                              vF = null;
                          }
                      }
                  }
                  else
                      row.appendChild(objeto);
              }
              else 
	          {
	            if (!control)
	            {
	                  //Cada atributo puede tener m\u00E1s de un valor.
		              row.appendChild(objeto);
                      //Anidamos las filas en el rowset.
                      padre.appendChild(row);
	            }	                    
	          }
          }
          
          int iSalida = vCSalida.size();
          for(int i=0;i<iSalida;i++)
          {
              String pr = (String) vCSalida.elementAt(i);
              if (hCampos.get(pr)!=null && strNombreAtributo.equals(pr))
              {
                  ArrayList vT = (ArrayList) hCampos.get(pr);
                  int iT = vT.size();
                  for(int u=0;u<iT;u++)
                  {
                      Element objeto = (Element) vT.get(u);
                      
                      row.appendChild(objeto);
                  }
                  // fin de l\u00EDnea
                  if (obj.getGeneraFichero()!=null) generaFinLinea(obj);
                  padre.appendChild(row);
                  
                  vAtributos.addElement(vValores);
                  vValores=null;
                  vRegistros.addElement(vAtributos);
                  vAtributos=null;
                  
              }
          }
         
      }
    }
    
    // IMPLEMENTACI\u00D3N DE LA INTERFAZ   
    public String getIndice()
    {
    	return "";
    }
    public Vector getVectorTramado() throws Exception
    {
        return this.CamposTrama;
    }
    public boolean hayMas()
    {
    	// Conector no indexado: NO DEBE TENER M\u00C1S!!!!!
    	return false;
    }   
    
    public void printSearchEnumeration(NamingEnumeration ne,Element padre,Document doc,Propiedades obj ) throws Exception
    {
    	try {
	    while( ne.hasMore() )
	    {
	        SearchResult sr = (SearchResult) ne.next();
	        String strID = sr.getName();
	        HashMap hCampos = new HashMap();

	        //Cabecera:
	        Element row=doc.createElement("ROW");
	        row.setAttribute("ID",strID);
	        
	        //Obtenemos los atributos:
	        Attributes att = sr.getAttributes();
	        
	        for( NamingEnumeration e1 = att.getAll(); e1.hasMore(); )
	        {
	            Attribute attrib = (Attribute) e1.next();
	            String strValue;
	            String cID = attrib.getID();

	            Vector vValores = new Vector();
	            for( Enumeration e2 = attrib.getAll(); e2.hasMoreElements(); )
	            {
	                Object oValor = e2.nextElement();
	                strValue = (oValor instanceof byte[]) ? DruidaEncodingBase64.encodeBytes((byte[])oValor).toString() : oValor.toString();
	
	                Element objeto=doc.createElement("CAMPO");
	                if (enMayusculas) {
	                	cID = cID.toUpperCase();
	                }
	                objeto.setAttribute("NOMBRE", cID);
	                objeto.setAttribute("TIPO", "STRING");
		            generaObjetoCampo(obj, objeto, strValue, doc); 
	                if (hSalida.get(cID)!=null || CamposSalida.size()==0)
	                {
		                  //Cada atributo puede tener m\u00E1s de un valor.
	                      int iSalida = vCSalida.size();
	                      if (iSalida>0)
	                        {
	                      
		                      for (int i=0;i<iSalida;i++)
		                      {
		                          String pr = (String) vCSalida.elementAt(i);
		                          if (pr.equals(cID)) {
		                              // Un atributo puede tener varios valores: se guardan todos
		                              ArrayList vF = (hCampos.get(cID)!=null) ? (ArrayList)hCampos.get(cID) : new ArrayList();
		                              vF.add(objeto.cloneNode(true));
		                              hCampos.put(cID,vF);
		                          }
		                      }
	                      }
	                      else
	                          row.appendChild(objeto);         

	                }
	            }

	            
	           int iS = vCSalida.size();
	           
	           for (int i=0;i<iS;i++)
	           {
	               String c = (String) vCSalida.elementAt(i);
	               if (hCampos.get(c)!=null) {
	                   ArrayList vT = (ArrayList) hCampos.get(c);
	                   for (int u=0;u<vT.size();u++)
	                       row.appendChild((Element) vT.get(u));
	               }
	           }
	        }

			if(strID!=null && strID.length()>0) {
	        	padre.appendChild(row);
	        	if (obj.getGeneraFichero()!=null) generaFinLinea(obj);
	        }       
	    }
        }
        catch(NamingException nm)
        {nm.printStackTrace(); throw nm;}
    }
    
    
    
    
}
