package es.calteto.druida.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * <p>Clase representando un fichero que ha sido subido. Proporciona un
 * metodo para tomar el objeto File.
 * <p>Tambien se comprime el fichero creando uno fichero con extension .zip. 
 *
 */

public class UploadedFile {

  private String dir;  // directorio del servidor donde biene el fichero gral
  private String dir2; // directorio del servidor donde se lleva el fichero para ser comprimido
  private String filename;
  private String type;

  UploadedFile(String dir, String dir2, String filename, String type) {
    this.dir = dir;
    this.dir2 = dir2;
    this.filename = filename;
    this.type = type;
  }

  public String getContentType() {
    return type;
  }

  //Sin bZip devuelve el fichero subido; con bZip lo comprime en dir2 y devuelve el .zip resultante
  public File getFile(boolean bZip) {
		String outFilename;
		if (dir == null || dir2 == null || filename == null) {
	  		return null;
		}
		if (!bZip) {
			return new File(dir + File.separator + filename);
		}

		// These are the files to include in the ZIP file
		String[] files = new String[]{filename};
	    
		// Create a buffer for reading the files
    	byte[] buf = new byte[1024];
    	
        // Create the ZIP file
    	try{
    	
			outFilename = dir2 + File.separator + filename + ".zip";
	    	ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
    	
	    	// Compress the files
    		for (int i=0; i<files.length; i++) {
    			FileInputStream in = new FileInputStream(dir + File.separator + files[i]);
    	    	
    			// Add ZIP entry to output stream.
    			out.putNextEntry(new ZipEntry(files[i]));
    	    	
    			// Transfer bytes from the file to the ZIP file
    			int len;
    			while ((len = in.read(buf)) > 0) {
    				out.write(buf, 0, len);
    			}
    	    	
    			// Cierra la entrada
    			out.closeEntry();
    			in.close();
    		}
    		// Cierra fichero ZIP
    		out.close();
    	
    	}
    	catch (IOException e)
    	{
    		// An IOException is printed and null is returned, as no valid archive exists.
    		System.err.println("Error en la creaci\u00f3n del ZIP");
    		System.err.println(e.toString());
    		return null;
    	}
		
        return new File(dir2 + File.separator + filename + ".zip");
  }

  public String getFilesystemName() {
    return filename;
  }
}
