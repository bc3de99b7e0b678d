package es.calteto.druida.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletRequest;

/**
 * <p>Clase responsable de leer datos de una petición HTTP multipart, incluyendo
 * ficheros subidos. El directorio donde se guardan los ficheros subidos se
 * especifica al construir la instancia.
 *
 * <p>Uso tipico de esta clase <blockquote><pre>
 * MultipartRequest req = new MultipartRequest(request, "/tmp/dir/");
 * Enumeration files = req.getFileNames();
 * while (files.hasMoreElements()) {
 *   String name = (String)files.nextElement();
 *   String filename = req.getFilesystemName(name);
 *   String type = req.getContentType(name);
 *   File ufile = req.getFile(name);
 *   // necesitamos un InputStream para leer del fichero
 *   DataInputStream in = new DataInputStream(new FileInputStream(ufile));
 *   // hacer lo que deba hacerse con el fichero
 * }
 * </pre></blockquote>
 *
 */

public class MultipartRequest {

    /**
     * 1 * 1024 * 1024 = 1,048,576 bytes. This is the limit the two-argument constructor passes on.
     */
    private static final int DEFAULT_MAX_POST_SIZE = 1 * 1024 * 1024; // 1 Mb

    private ServletRequest req;
    private File dir, dir2;    // dir2 es el directorio dnd guarda ficheros el serv.
    private int maxSize;
    private boolean seComprime = false;
    private boolean seDescomprime = false;
    private String strDrRuta = "";
    private String sDirectory2 = "";
    /**
     * Each creaFichero call resets this to true, and it is cleared as soon as a line is read, so
     * it only describes the most recently written file.
     */
    private boolean esCero = true;

    private Hashtable parameters = new Hashtable(); // name - String
    private Hashtable files = new Hashtable();      // name - UploadedFile
    private String strMsgError = "";

    /**
     * Constructs a new MultipartRequest to handle the specified request.
     * Save files to the specified directory. This constructor will read and
     * process the given servlet request all by itself; no other code needs
     * to read from the request directly.
     *
     * @param request  la peticion de servlet a procesar
     * @param saveDirectory Directorio base
     *
     */
    public MultipartRequest(ServletRequest request, String saveDirectory) throws Exception {
    	// Both directories are the same here, and compression and extraction start off. The form
    	// fields "comprimir" and "descomprimir" can still switch them on.
    	this(request,saveDirectory, saveDirectory, DEFAULT_MAX_POST_SIZE,false,false);
    }

    /**
     * Parses the whole request before returning. The comprime and descomprime flags are only
     * starting values: a form field equal to "SI", in any case, turns one on, and nothing here
     * turns it off.
     */
    public MultipartRequest(ServletRequest request, String saveDirectory, String sDirectory2, int maxPostSize,boolean comprime,boolean descomprime) throws Exception {
    	try {
    	    seComprime = comprime;
    	    seDescomprime = descomprime;
    	    this.sDirectory2 = sDirectory2;
			if (request == null) {
				throw new Exception("request no puede ser nulo");
			}
			if (saveDirectory == null) {
				throw new Exception("saveDirectory no puede ser nulo");
			}
			if (maxPostSize <= 0) {
				throw new Exception("maxPostSize debee ser >0");
			}
			this.req = request;
			this.dir = new File(saveDirectory);
			this.dir2 = new File(sDirectory2);
			this.maxSize = maxPostSize;
	
			// Must come first, because parameters is filled only while parsing. The fields are
			// applied again afterwards because readAndSaveFile only sees those sent before each
			// file part.
			readRequest();
			//Aplicamos las opciones recibidas como parametros del multipart.
			if (parameters.get("comprimir")!=null)
				if(((String)parameters.get("comprimir")).toUpperCase().equals("SI")) {
					seComprime = true;
				}
	
			if (parameters.get("descomprimir")!=null)
				if(((String)parameters.get("descomprimir")).toUpperCase().equals("SI")) {
					this.seDescomprime = true;
				}
	
			if (parameters.get("drpath")!=null)
				if(((String)parameters.get("drpath")).trim().length()>0) {
					// drpath is relative to sDirectory2, and a value whose canonical form leaves
					// it, such as "../x", is rejected. readAndSaveFile makes the same check while
					// saving, so this one sets dir2 and strDrRuta for callers.
					File destino = new File(sDirectory2 + File.separator + ((String) parameters.get("drpath")));
					if (!estaDentro(new File(sDirectory2), destino)) {
						throw new Exception("drpath no valido");
					}
					strDrRuta = ((String) parameters.get("drpath"));
					dir2 = destino;
				}
    	} catch (Exception e) {
    		throw e;
    	}
    }

    // Indica si el fichero queda dentro del directorio base.
    private static boolean estaDentro(File base, File fichero) throws IOException {
    	String strBase = base.getCanonicalPath();
    	String strFich = fichero.getCanonicalPath();
    	// The base directory itself counts as inside.
    	if (strFich.equals(strBase)) return true;
    	// With the separator appended, base "/srv/up" does not accept "/srv/upload/x".
    	if (!strBase.endsWith(File.separator)) strBase += File.separator;
    	return strFich.startsWith(strBase);
    }

    /**
     *  Copia fichero a un directorio deL Servidor. Es la copia es siempre es real.
     */
    public boolean copiarFichero(String sDirIni,String sDirFin,String sFichero) throws Exception {
  		byte[] buf = new byte[4048];
  		boolean bcopia = false;
  		File fichEntrada = new File (sDirIni + File.separator + sFichero);

		try
		{
			bcopia = false;

			//Source
			FileInputStream in = null;
			in = new FileInputStream(fichEntrada);

 			FileOutputStream out = new FileOutputStream(sDirFin + File.separator + sFichero);
			int nlong;

			while ( (nlong = in.read(buf)) != -1)
			{
			    out.write(buf,0,nlong);
			}

			bcopia = true;
			buf = null;
			out.close();
			in.close();

			return bcopia;
		}
		catch (Exception ex)
		{
			throw ex;
		}
    }

// Lee un stream binario o textual y lo escribe en un fichero
  	private void creaFichero(String dirActual, String filename,
  					   MultipartInputStreamHandler in,String boundary) throws Exception {

		// The doubled separator collapses because File normalises its path string.
		File file = new File(dirActual + File.separator + File.separator + filename);

  		FileOutputStream fileOut = new FileOutputStream(file);

  		// Hay que usar un buffered output stream porque FileOutputStream no
  		// proporciona un buffer interno. Al no usar el buffer tendremos
  		// muchas lecturas y escrituras pequenyas, y su rendimiento sera muy
  		// bajo especialmente si el usuario -i.e.- el servlet- accede al
  		// fichero directamente.
  		BufferedOutputStream out = new BufferedOutputStream(fileOut, 8 * 1024);

		byte [] line = new byte[8 * 1024];
		int bytesRead;
		// Each line's trailing CRLF is held back and written only when another data line follows.
		// So the CRLF before the boundary, which belongs to the multipart framing, never reaches
		// the file. Example: "ab\r\n", "cd\r\n", "--bnd" writes "ab\r\ncd".
		boolean nuevaLinea = false;

		esCero = true;

		while((bytesRead = in.readLine(line, 0, line.length)) !=-1) {
			// Cleared before the boundary test, so even a part whose first line is the boundary
			// counts as non-empty. esCero stays true only if the stream ends before any line is
			// read.
			esCero = false;
			//parecido a startsWith(boundary)
			if(bytesRead>2 && line[0]=='-' && line[1]=='-') {
				//posible boundary
				String estaLinea = new String(line, 0, bytesRead,"ISO-8859-1");
				// startsWith also matches the closing boundary "--bnd--".
				if( estaLinea.startsWith(boundary)) {
					break;
				}
			}

			// escribir la nueva linea si hay una pendiente
			if (nuevaLinea) {
				out.write('\r');
				out.write('\n');
				nuevaLinea = false;
			}

			// escribir los datos, omitiendo el \r\n que hay al final
			if (bytesRead>=2 && line[bytesRead-2]=='\r' && line[bytesRead-1]=='\n') {
				out.write(line, 0, bytesRead - 2);
				nuevaLinea = true;
			}
			else {
				out.write(line, 0, bytesRead);
			}
		}

		out.flush();
		out.close();
		fileOut.close();

    }

/**
 * Crea directorios, indicando el path completo. Devuelve true si ha ido bien.
 */
	public boolean creadir(String path) throws Exception {
		File folder = null;

		try {
		        folder = new File(path);

				//El folder existe?
				if (folder.exists()) {
			    	//Es folder?
			    	if (folder.isDirectory()) {
			    		return true;
			    	} else {
			    	   return false;
			    	}
				} else {
			    	//carpeta no existe
			    	//Lo intentamos
			    	return folder.mkdirs();
				}
		}
		catch(SecurityException e) {
			throw e;
		}
	}


/**
 * Crea la estructura de directorios dado un nombre de fichero con path.
 */
	public boolean creadirFromNombre(String path, String sFichero) {
		String strName = "", strFuente = "", strNomDir ="",strNombre ="";

		strName = getNomfichReal(sFichero,true,false);
		strNombre = getNomfichReal(sFichero,false,false);
		strNomDir = getNomfichReal(sFichero,false,true);

		//Tiene Estructura de directorios
		if (strName.length() == strNombre.length() && path.length() == 0) {
			return true;
		} else {
			strFuente = strName.substring(0,strName.length() - strNombre.length());

			// For a directory entry such as "a/b/", strNomDir "a/b/" is used, so the last
			// directory keeps its separator.
			if (strName.endsWith(File.separator)) {
			 	strFuente = strNomDir;
			}

			try {
				if (!creadir(path + File.separator + File.separator  + strFuente)) {
					return false;
				}
			} catch (Exception e) {
				return true;
			}
		}
		return true;
	}

/**
 * Descomprime un fichero .jar. Asumimos que el fichero es .jar
 *
 * @param file Es el objeto fichero sobre el que se opera.
 * @param path Path de destino donde descomprime. Puede ser NULL, en cuyo caso no se crean directorios.
 */
    public boolean descomprimirfich(File file, String path) throws Exception {
    	ZipEntry zipIn;
    	FileOutputStream fileOut = null;
		boolean bDir = false;
		int len;
		byte[] buf = new byte[4048];
		InputStream inputStream = null;
		String strSepDir = File.separator + File.separator;
		ZipFile m_zip = null;

		try
		{

			if (path == null) {
				bDir = false;
				path = "";
			} else {
				//Si es un Path
				bDir = true;
				// Leaves one separator between path and entry name when path lacks a trailing one.
				// Otherwise the doubled separator collapses in File.
				if(!(path.endsWith(File.separator)) && path.length()>0)
					strSepDir = File.separator;
			}


			//Recogemos el fichero comprimido
			m_zip = new ZipFile(file);
			Enumeration zipEntryEnu = m_zip.entries();
		   	//Recorremos el fichero
		   	while (zipEntryEnu.hasMoreElements()) {


				//Leemos entrada.
				zipIn = (ZipEntry) zipEntryEnu.nextElement();
				inputStream = m_zip.getInputStream(zipIn);

				//Path Destino
				//El nombre con el path ya de por si ==> No hay que recoger el nombre real.
				String strDestino = path  + strSepDir + getNomfichReal_zip(zipIn.getName(),bDir,false);
				// Entry names can hold ".." or absolute parts. An entry that would land outside
				// path, such as "../../x", aborts the extraction with IOException, and the earlier
				// entries stay written.
				if (bDir && !estaDentro(new File(path), new File(strDestino))) {
					throw new IOException("Entrada no valida en el fichero comprimido: " + zipIn.getName());
				}

				//crear Directorios si hay algunos dentro del .jar
				if(bDir) creadirFromNombre(path, zipIn.getName());

				// Directory entries carry no data, and creadirFromNombre has already made them.
				if(!zipIn.isDirectory()) {
					fileOut = new FileOutputStream(strDestino);

	 				//Leemos entrada.
					while ((len = inputStream.read(buf)) != -1) {
				    	fileOut.write(buf, 0, len);
					}
					//Cerramos ficheros
					fileOut.close();
				}
				inputStream.close();

			}
		   	return true;

		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			try {
				if (fileOut != null) fileOut.close();
			} finally {
				if (m_zip != null) m_zip.close();
			}
		}
    }

  // Extracts and returns the boundary token from a line.
  	private String extractBoundary(String line) {
		int index = line.indexOf("boundary=");

		if (index == -1) {
	  		return null;
		}
		String boundary = line.substring(index + 9); // 9 for "boundary="

		// The real boundary is always preceeded by an extra "--"
		return "--" + boundary;
  	}


  // Extracts and returns disposition info from a line, as a
  // { disposition, name, filename } triple. Throws IOException if the line is malformatted.
  	private String[] extractDispositionInfo(String line) throws IOException {
		// Return the line's data as an array: disposition, name, filename
		String[] retval = new String[3];

		// Convert the line to a lowercase string
		String origline = line;
		// Searches run on the lowercase copy, but values are cut from origline, so name and
		// filename keep their case.
		line = line.toLowerCase();

		// Get the content disposition, should be "form-data"
		int start = line.indexOf("content-disposition: ");
		int end = line.indexOf(";");

		if (start == -1 || end == -1) {
	  		throw new IOException("Fallo de lectura de un fichero");
		}
		// 21 is the length of "content-disposition: ".
		String disposition = line.substring(start + 21, end);

		if (!disposition.equals("form-data")) {
	  		throw new IOException("Fallo de lectura de un fichero");
		}

		// Get the field name
		start = line.indexOf("name=\"", end); // start after the disposition
		end = line.indexOf("\"", start + 7);   // end before the ending quote
		if (start == -1 || end == -1) {
	  		throw new IOException("Disposicion de datos de fichero no valida");
		}
		// 6 is the length of name=".
		String name = origline.substring(start + 6, end);
		String filename = null;

		// See if there's a filename
		start = line.indexOf("filename=\"", end + 2); // start after name
		end = line.indexOf("\"", start + 10);  // end before the ending quote
		if (start != -1 && end != -1) {  // note the !=

	  		// 10 is the length of filename=".
	  		filename = origline.substring(start + 10, end);
	  		// The filename may contain a full path.  Remove if necessary.
	  		int slash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
			if (slash > -1) {
	    		filename = filename.substring(slash + 1);
	  		}

			//Caso en el que System lo genera con el nombre "unknown"
	  		if (filename.equals("")) filename = "unknown"; // sanity check
		}

		// Return a String array: disposition, name, filename
		retval[0] = disposition;
		retval[1] = name;
		retval[2] = filename;

		return retval;
  	}



  // Extracts and returns the content type from a line, or null if the
  // line was empty. Throws IOException if the line is malformatted.
  	private String extractContentType(String line) throws IOException {
		String contentType = null;

		// Convert the line to a lowercase string
		line = line.toLowerCase();

		// Get the content type, if any
		if (line.startsWith("content-type")) {
	  		int start = line.indexOf(" ");
	  		if (start == -1) {
	      		throw new IOException("Tipo de contenido da\u00f1ado");
	  		}
	  		contentType = line.substring(start + 1);
		}
		else if (line.length() != 0) { // no content type, so should be empty
	  		throw new IOException("error de fichero con la cabecera");
		}

		return contentType;
  	}

  // Returns the name of a filesystem file as specified in the name
  // string. This is a "filesystem" name, NOT a URL name.
	public String getFilesystemName(String name) throws Exception {
		try {
	  		return ((UploadedFile)files.get(name)).getFilesystemName();
		}
		catch (Exception e) {
	  		return null;
		}
  	}

    /**
     * '/' becomes the platform separator first. With blnCompleto the whole converted path is
     * returned. Otherwise bPath gives every token followed by a separator, with a leading one
     * restored, and !bPath gives the last token. Example "/a/b/c.txt": "/a/b/c.txt/" or "c.txt".
     */
    public String getNomfichReal(String path,boolean blnCompleto,boolean bPath) {
		StringTokenizer oNumDirs;
		int indexOf = -1;
		String gestautoincre = path;
		String strTemp = gestautoincre.replace('/',File.separator.charAt(0));
		String strPath = "";

		if (!blnCompleto){
		    indexOf = strTemp.indexOf((String)File.separator);
			oNumDirs = new StringTokenizer (strTemp,File.separator);
			while(oNumDirs.hasMoreTokens()) {
	    		gestautoincre = oNumDirs.nextToken();
	    		strPath += gestautoincre + File.separator;
			}
			if (indexOf == 0) strPath = File.separator+ strPath;

			if (bPath) return strPath;
		} else {
			gestautoincre = strTemp;
		}

		return gestautoincre;

    	}

	/**
	* Metodo que retorna un nombre/path real.
	* No tiene en cuenta los separador(no devuelve directorio/path raiz.)
	* Normalmente usado para guardar el nombre.zip dentro de un (nombre.zip)
	*
	*
	*/
    public String getNomfichReal_zip(String path,boolean blnCompleto,boolean bPath) {
		StringTokenizer oNumDirs;
		String gestautoincre = path;
		String strTemp = gestautoincre.replace('/',File.separator.charAt(0));
		String strPath = "";

		if (!blnCompleto){
			oNumDirs = new StringTokenizer (strTemp,File.separator);
			while(oNumDirs.hasMoreTokens()) {
	    		gestautoincre = oNumDirs.nextToken();
	    		strPath += gestautoincre + File.separator;
			}

			if (bPath) return strPath;
		} else {
			gestautoincre = strTemp;
		}

		return gestautoincre;

    	}

/*
 * Guarda el fichero subido y, segun los parametros recibidos, lo copia,
 * lo comprime o lo descomprime.
 */
    protected void readAndSaveFile
		(MultipartInputStreamHandler in, String boundary, String filename) throws Exception
    {
	String strCopia = "";

	try {
		//Path donde se copia el fichero.
		if (parameters.get("drpath")!=null
		    && ((String)parameters.get("drpath")).trim().length()>0) {
		    	File destino = new File(sDirectory2 + File.separator + ((String) parameters.get("drpath")));
		    	if (!estaDentro(new File(sDirectory2), destino)) {
		    		throw new Exception("drpath no valido");
		    	}
		    	strDrRuta = ((String) parameters.get("drpath"));
				dir2 = destino;
				// Creates dir2 before the file is written into it.
				dir2.mkdirs(); //Path del fichero
				creaFichero(dir2.toString(), filename, in, boundary);
				if (parameters.get("copiar")!=null)
		    		strCopia = ((String)parameters.get("copiar")).toUpperCase();

		    	// Any value other than "NO", or no field at all, copies the file into dir.
		    	// Compression and extraction below read it from there.
		    	if(!strCopia.equals("NO"))
		    		copiarFichero(dir2.toString(), dir.toString(), filename);
		} else creaFichero(dir.toString(), filename, in, boundary);

	    if (parameters.get("comprimir")!=null)
			if(((String)parameters.get("comprimir")).toUpperCase().equals("SI")) {
				seComprime = true;
			}

	    if (parameters.get("descomprimir")!=null)
			if(((String)parameters.get("descomprimir")).toUpperCase().equals("SI")) {
				seDescomprime = true;
			}

		// Writes sDirectory2/strDrRuta/filename.zip. Once seComprime is set, it stays set for
		// later files.
		if(seComprime){

		    // These are the files to include in the ZIP file
		    String[] filenames = new String[]{filename};

		    // Create a buffer for reading the files
		    byte[] buf = new byte[1024];

		    // Create the ZIP file
		    String outFilename = sDirectory2 + File.separator + strDrRuta + File.separator + filename + ".zip";
		    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));

		    // Compress the files
		    for (int i=0; i<filenames.length; i++) {
			FileInputStream instrm = new FileInputStream(dir + File.separator + filenames[i]);

			// Add ZIP entry to output stream.
			out.putNextEntry(new ZipEntry(filenames[i]));

			// Transfer bytes from the file to the ZIP file
			int len;
			while ((len = instrm.read(buf)) > 0) {
			    out.write(buf, 0, len);
			}

			// Complete the entry
			out.closeEntry();
			instrm.close();
		    }

		    // Complete the ZIP file
		    out.close();
		}

		//
		// Descomprime:
		//
		if(seDescomprime){

			// Treats the saved file in dir as a zip archive and extracts it into dir2.
			String strOrigen = dir + File.separator;
			String strDestino = dir2 + File.separator;

			File f = new File( strOrigen + filename);

			descomprimirfich(f,strDestino);
		}

		// Checked after the other steps. readNextPart adds this to the error text and keeps
		// parsing.
		if(esCero) throw new Exception("El fichero no tiene contenido");
		} catch (Exception e){
			throw e;
		}

    }

    /**
     * Returns true when the input ends, which stops readRequest, and false after a part has been
     * handled.
     */
    protected boolean readNextPart(MultipartInputStreamHandler in,String boundary) throws Exception
    {
		try {
	  		// Read the first line, should look like this:
	  		// content-disposition; form-data; name="field1"; filename="file1.txt"
	  		String disposition = in.readLine();
	  		if (disposition == null) {
	    		return true;
	  		}
	  		String [] info = this.extractDispositionInfo(disposition);
	  		String dispInfo = info[0];
	  		String name = info[1];
	  		String filename = info[2];

	  		// Read the next line, should either be empty or look like this:
	  		// Content-Type: text/plain
	  		String typeLine = in.readLine();
	  		if (typeLine == null) {
	    		return true;
	  		}
	  		String type = this.extractContentType(typeLine);

	  		// If the next line was a Content-Type, read another, which should be empty
	  		if (type != null) {
	    		String line = in.readLine();
	    		// After a Content-Type line, the header block must end with an empty line.
	    		if (line == null || line.length() > 0) {
	    			Exception ex;
	      			ex = new Exception("Fallo en la lectura del fichero");
	      			throw ex;
	    		}
	  		}
	  		else {
	    		// With no Content-Type, typeLine was already the blank separator line.
	    		type = "application/octet-stream";  // Default type
	  		}

	  		if (filename == null) {
	    		// This is a parameter, add it to the vector of values
	    		String value = this.readParameter(in, boundary);
	      		// A repeated field name replaces the earlier value.
	      		parameters.put(name, value);
	  		}
	  		else {
	    		// This is a file
			try {
					readAndSaveFile(in,boundary,filename);
			} catch (Exception e) {
				// Save errors are collected for getError and do not stop parsing, so the part is
				// still listed below.
				strMsgError += e.toString() + " ";
			}


	    		if (filename.equals("unknown")) {  // empty filename denotes no file
	      			// Null fields make getFile and getFilesystemName return null for this name.
	      			files.put(name, new UploadedFile(null, null, null, null));  // no input
	    		}
	    		else {
		      		files.put(name, new UploadedFile(dir.toString(), dir2.toString(), filename, type));
	    		}
	  		}
	  		return false;
		} catch (Exception e) {
			throw e;
		}
    }

	// Read a parameter value and return it. Assumes the line following
  	// the "content-disposition:" line was already read.
	protected String readParameter(MultipartInputStreamHandler in, String boundary) throws Exception {
		try {
	  		StringBuffer sbParam = new StringBuffer();
	  		String line;
	  		while ((line = in.readLine()) != null) {
	    		if(line.startsWith(boundary)) break;  // stop on boundary
	    		sbParam.append(line + "\r\n");
	  		}

	  		if (sbParam.length() == 0) {
	    		return null;  // empty input
	  		}

	  		// Remove the last newline, the spec says the a parameter
	  		// value is the string up to but not including the CR LF
	  		sbParam.setLength(sbParam.length() - 2);

	  		return sbParam.toString();
		} catch (Exception e) {
			throw e;
		}
	}

  	public void readRequest() throws Exception {
		try {
	  		// Check the content type to make sure it's "mulitpart/form-data"
	  		String type = req.getContentType();
	  		// A case-insensitive prefix test, so parameters after the type, including the
	  		// boundary, are allowed.
	  		if (type == null || !type.toLowerCase().startsWith("multipart/form-data")) {
	    		throw new Exception("El tipo no es multipart/formdata");
	  		}

	  		int length = req.getContentLength();
	  		if (length > maxSize) {
	    		throw new Exception("El tamano del post supera el maximo permitido");
	  		}

	  		// Get the boundary string; it's included in the content type
	  		// Should look something like "------------------------12012133613061"
	  		String boundary = extractBoundary(type);

	  		// Construct the special input stream we'll read from
	  		MultipartInputStreamHandler in = new MultipartInputStreamHandler(req.getInputStream(), boundary, length);

	  		// Read the first line, should be the first boundary
	  		String line = in.readLine();
	  		if (line == null) {
	    		throw new Exception("Error lectura de ficheros");
	  		}

	  		// Verify that the line is the boundary
	  		if (!line.startsWith(boundary)) {
	    		throw new Exception("Error boundary");
	  		}

	  		// Now, keep processing the input and adding new Parts
	  		boolean done = false;
	  		while (!done) {
	    		done = readNextPart(in,boundary);
	  		}
		}
		catch (Exception e) {
	  		throw e;
		}
  	}

    public Enumeration getFileNames() {
    	return files.keys();
    }

    /**
     * Returns null both for unknown names and for empty values.
     */
    public String getParameter(String name) {
    	try {
	  		String value = (String) parameters.get(name);
	  		if (value.equals("")) {
	    		return null;
	  		}
	  		return value;
    	}
    	catch (Exception e) {
			return null;
		}
    }

    public String getContentType(String name) {
		try {
	  		return ((UploadedFile)files.get(name)).getContentType();
		}
		catch (Exception e) {
	  		return null;
		}
    }

    /**
     * Devuelve el mensaje de error acumulado
     */
    public String getError() {

    	return strMsgError;
    }

    public Enumeration getParameterNames() {
        return parameters.keys();
    }

    /**
     * Devuelve un objeto File para acceder al fichero subido.
     * Devolvera null si el fichero se ha subido pero toda la info del fichero
     * se ha perdido (como cuando el usuario entro un nombre de fichero no valido).
     * Tambien devuelve null si el atributo <i>name</i> era invalido o si no habia
     * ningun fichero correspondiente a <i>name</i> en el POST.
     */
    public File getFile(String name) {
		try {
	  		UploadedFile file = (UploadedFile) files.get(name);

	  		if (parameters.get("comprimir")!=null)
				if(((String)parameters.get("comprimir")).toUpperCase().equals("SI")) {
			    	seComprime = true;
				}

		    if (parameters.get("descomprimir")!=null)
				if(((String)parameters.get("descomprimir")).toUpperCase().equals("SI")) {
					seDescomprime = true;
				}

			if (parameters.get("drpath")!=null)
				if(((String)parameters.get("drpath")).trim().length()>0) {
				    strDrRuta = ((String) parameters.get("drpath"));
				}

	  		return (file.getFile(seComprime));
		} catch (Exception e) {
			return null;
		}
    }

  ///////////////////////////////////////////////////////////////////////
  // Indica si se comprime el fichero.
  ///////////////////////////////////////////////////////////////////////
    public void setComprimir(boolean bCompri) {
		// getFile re-reads "comprimir", so a field equal to "SI" turns this back on there.
		seComprime = bCompri;
    }

  ///////////////////////////////////////////////////////////////////////
  // Indica si se descomprime el fichero.
  ///////////////////////////////////////////////////////////////////////
    public void setDescomprimir(boolean deszip) {
        seDescomprime = deszip;
    }

    /**
     * descomprime los ficheros zipeados
     */
    public void unzip(ZipInputStream zin, String fichero) throws IOException {

        //Create output file
        File fichFinal = new File(fichero);

        // se asegura de que los directorios existen...
        File dirPadre = fichFinal.getParentFile();
        if (dirPadre != null) {
            dirPadre.mkdirs();
        }

        FileOutputStream fout = new FileOutputStream(fichFinal);

        byte[] b = new byte[512];
        int len=0;

        while((len=zin.read(b))!= -1) {
            fout.write(b,0,len);
            }
         fout.close();
    }
}
