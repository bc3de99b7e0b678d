/*
 * Keeps JDBC connections in fixed-size pools held in static maps keyed by pool name: each pool is
 * a list of MAXCONN sfconexpool slots, plus index lists of occupied and released slots. get builds
 * a pool's slots lazily and, for web calls, hands back a slot already tied to the same alias.
 * Otherwise it closes connections claimed longer ago than the configured limit, then claims the
 * first slot it can open, reuse or take over. close releases a slot without ending its
 * transaction, while cierraTransaccion and anulaTransaccion commit or roll back every slot bound
 * to an alias. Every public method is static synchronized, so all pools share one lock on the
 * class.
 */
package es.calteto.druida.conector;

import es.calteto.druida.Contexto;
import es.calteto.druida.base.DruidaConstructor;
import es.calteto.druida.util.DruidaCache;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Conexiones de Datos, contiene todas las funciones para obtener las conexiones a la
 * base de datos, sea mediante Pool o directa.
 */
public class sfconex
{
  //POOL ACTUAL DE CONEXIONES
  private final static String poolActual = "BD";

  private String poolOcupados = "OCUPADOS";

  //TABLA DE POOLS

  private static java.util.HashMap _hmPool = new java.util.HashMap();
  /**
   * Pool name to an ArrayList of Integer slot indexes marked occupied; get appends to it and close
   * removes from it.
   */
  private static java.util.HashMap _hmOcupados = new java.util.HashMap();
  /**
   * Pool name to an ArrayList of Integer slot indexes released by close; get drops an index when
   * it reclaims that slot or when the sweep closes its connection.
   */
  private static java.util.HashMap _hmLibres = new java.util.HashMap();

  //ESTADOS POSIBLES DE LAS CONEXIONES
  private final static byte SIN_CONEXION = 0;
  /**
   * close sets CANAL_LIBRE and get sets CANAL_OCUPADO, while the sweep in get returns a slot to
   * SIN_CONEXION.
   */
  private final static byte CANAL_LIBRE = 1;
  private final static byte CANAL_OCUPADO = 2;

  //TIEMPO EN MILISEGUNDOS, SI LA CONEXION ESTA CERRADA TRATAR DE ABRIRLA
  private static long TIEMPO_ESPERA_MAXIMO = 60000; //1 minuto
  /**
   * Both limits are static and are reread from OCUPADA and VIDA whenever get creates a pool, so
   * the last pool created sets them for all pools; a missing or non-numeric value restores the
   * default.
   */
  private static long TIEMPO_ESPERA_VIDA = 15000;   //15 segundos

  /**
   * Rolls back the transaction on every slot whose alias equals al, leaving each slot's state and
   * alias unchanged; an absent pool or null alias does nothing. The loop runs to MAXCONN as read
   * from configuration, not to the list size.
   */
  public static synchronized void anulaTransaccion( String al , String poolActual )
      throws
      java.lang.Exception
  {
    int i = 0;
    short max;
    sfconexpool conex;

    ArrayList vPool = ( ArrayList ) _hmPool.get( poolActual );
    if ( vPool == null || al == null )
    {
      return;
    }
    max = Short.valueOf( Contexto.getPropiedad( poolActual , "MAXCONN" ) ).
        shortValue();

    for ( i = 0 ; i < ( short ) max ; i++ )
    {
      conex = ( sfconexpool ) vPool.get( i );

      if ( conex.Al != null && conex.Al.equals( al ) &&
           conex.Con != null )
      {
        conex.Con.rollback();
        vPool.set( i , conex );

        conex.numPeti--;
        // The cache entry is filed under the class constant pool name "BD", not the poolActual
        // parameter, with the slot index as text as its key.
        DruidaCache.modificar( sfconex.poolActual , Integer.toString( i ) , conex );
      }
    }
    _hmPool.put( poolActual , vPool );
  }

  /**
   * Commits on every slot bound to al, like anulaTransaccion; a commit that throws stops the loop,
   * so later matching slots are not committed.
   */
  public static synchronized void cierraTransaccion( String al , String poolActual )
      throws
      java.lang.Exception
  {
    short i = 0;
    sfconexpool conex;

    ArrayList vPool = ( ArrayList ) _hmPool.get( poolActual );
    // MAXCONN is parsed before the null checks here, so a non-numeric value throws
    // NumberFormatException even when the pool does not exist yet.
    short max = Short.valueOf( Contexto.getPropiedad( poolActual , "MAXCONN" ) ).
        shortValue();
    if ( vPool == null || al == null )
    {
      return;
    }
    for ( i = 0 ; i < max ; i++ )
    {
      conex = ( sfconexpool ) vPool.get( i );
      if ( conex.Al != null && conex.Al.equals( al ) &&
           conex.Con != null )
      {
        conex.Con.commit();

        vPool.set( i , conex );

        conex.numPeti--;
        DruidaCache.modificar( sfconex.poolActual , Integer.toString( i ) , conex );
      }
    }

    _hmPool.put( poolActual , vPool );
  }

  /**
   * Releases the slot whose connection is con: it becomes CANAL_LIBRE but keeps its alias and open
   * transaction, so a later web get with that alias can hand it back. Its index moves from the
   * occupied list to the end of the released list, and a connection not in the pool is ignored.
   */
  public static synchronized void close( Connection con , String poolActual ) throws
      java.lang.Exception
  {
    short i;
    sfconexpool conex;
    int iLong;

    ArrayList vPool = ( ArrayList ) _hmPool.get( poolActual );
    ArrayList vOcupados = ( ArrayList ) _hmOcupados.get( poolActual );
    ArrayList vLibres = ( ArrayList ) _hmLibres.get( poolActual );
    iLong = Short.valueOf( Contexto.getPropiedad( poolActual , "MAXCONN" ) ).
        shortValue();
    if ( vPool == null ) return;

    for ( i = 0 ; i < iLong ; i++ )
    {
      // Identity comparison, so only the exact Connection object handed out by get matches.
      if ( con == ( ( sfconexpool ) vPool.get( i ) ).Con )
      {
        conex = ( sfconexpool ) vPool.get( i );
        conex.Estado = CANAL_LIBRE;
        conex.sNombre = Integer.toString( i );

        vPool.set( i , conex );
        _hmPool.put( poolActual , vPool );

        conex.numPeti--;
        DruidaCache.modificar( sfconex.poolActual , Integer.toString( i ) , conex );

        int iPosicion = vOcupados.indexOf( new Integer( ( int ) i ) );
        if ( iPosicion != -1 )
        {
          vOcupados.remove( iPosicion );
          _hmOcupados.put( poolActual , vOcupados );
        }
        vLibres.add( new Integer( ( int ) i ) );
        _hmLibres.put( poolActual , vLibres );
        return;
      }
    }
  }

  /**
   * Returns a connection with autocommit off, reading URL, USER, PASSWORD, MAXCONN and DRIVER from
   * configuration on every call; llamante is only recorded on the slot. Throws when no slot can be
   * claimed or a connection cannot be opened, and any SQLException is rethrown as a plain
   * Exception with its message.
   */
  public static synchronized Connection get( String poolActual ,String sAlias , boolean llamadaWeb , boolean DRUIDA , String llamante )
      throws
      java.lang.Exception
  {
    String sUrlBD    = Contexto.getPropiedad( poolActual ,"URL" );
    String sUserBD   = Contexto.getPropiedad( poolActual ,"USER" );
    String sPassBD   = Contexto.getPropiedad( poolActual ,"PASSWORD" );
    short maxconn    = Short.valueOf( Contexto.getPropiedad( poolActual ,"MAXCONN" ) ).
        shortValue();
    String sDriverBD = Contexto.getPropiedad( poolActual , "DRIVER" );

    // jdbc.drivers serves as the record of registered drivers: an unseen class name is appended
    // after a colon, loaded and registered with DriverManager, so an empty property becomes ":"
    // plus the class name. The check is a substring match on the whole property.
    if(System.getProperty("jdbc.drivers") == null){
      System.setProperty( "jdbc.drivers" , "" );
    }
    if ( System.getProperty( "jdbc.drivers" ).indexOf( sDriverBD ) == -1 )
    {
      System.setProperty( "jdbc.drivers" ,
                          System.getProperty( "jdbc.drivers" ) + ":" + sDriverBD );
      Class.forName( sDriverBD );
      DriverManager.registerDriver( ( java.sql.Driver ) Class.forName( sDriverBD ).
                                    newInstance() );
    }

    int i = 0 , j = 0;
    String al = sAlias;
    sfconexpool conex = null;
    int iTamOcupados;

    //Leer por pool
    ArrayList vPool = ( ArrayList ) _hmPool.get( poolActual );
    ArrayList vOcupados = ( ArrayList ) _hmOcupados.get( poolActual );
    ArrayList vLibres = ( ArrayList ) _hmLibres.get( poolActual );
    // First call for this pool: MAXCONN empty slots are created, each named by its index and
    // inserted into the cache.
    if ( vPool == null )
    {
      vPool = new ArrayList();
      vOcupados = new ArrayList();
      vLibres = new ArrayList();

      try
      {
        TIEMPO_ESPERA_MAXIMO = Long.parseLong( Contexto.getPropiedad(
            poolActual , "OCUPADA" ).trim() );
      }
      catch ( Exception e ){
        TIEMPO_ESPERA_MAXIMO = 60000; //1 minuto
      }

      try
      {
        TIEMPO_ESPERA_VIDA = Long.parseLong( Contexto.getPropiedad( poolActual ,
            "VIDA" ).trim() );
      }
      catch ( Exception e ){
        TIEMPO_ESPERA_VIDA = 15000; //15 segundos
      }

      try
      { //Crear las entradas del pool, todavia sin conexion
        for ( j = 0 ; j < maxconn ; j++ )
        {
          conex = new sfconexpool();
          conex.Estado = SIN_CONEXION;
          conex.Al = null;

          conex.sNombre = Integer.toString( j );
          conex.numPeti = 0;
          conex.strRefresco = "SI";

          vPool.add( conex );

          DruidaCache.insertar( sfconex.poolActual , conex );
        }
      }
      catch ( Exception e )
      {
        throw e;
      }
    } //if ( vPool == null )

    try
    {
      // For web calls with an alias, the first slot bound to that alias is returned as is, free or
      // occupied, with its state and timestamps unchanged; SIN_CONEXION slots are skipped because
      // the switch has no case for them.
      if ( al != null && llamadaWeb )
      {
        //Primero mirar si ya tenemos una conexion asignada al mismo usuario
        for ( i = 0 ; i < maxconn ; i++ )
        {
          conex = ( sfconexpool ) vPool.get( i );
          switch ( conex.Estado )
          {
            case CANAL_LIBRE:
              if ( conex.Al != null && conex.Al.equals( al ) )
              {
                conex.numPeti++;
                vPool.set( i , conex );
                _hmPool.put( poolActual , vPool );

                conex.numPeti--;
                DruidaCache.modificar( sfconex.poolActual , Integer.toString( i ) , conex );
                return conex.Con;
              }
              break;
            case CANAL_OCUPADO:
              if ( conex.Al != null && conex.Al.equals( al ) )
              {
                conex.numPeti++;
                vPool.set( i , conex );
                _hmPool.put( poolActual , vPool );

                conex.numPeti--;
                DruidaCache.modificar( sfconex.poolActual , Integer.toString( i ) , conex );
                return conex.Con;
              }
          }
        }
      }

      iTamOcupados = vOcupados.size();

      //liberar en el pool las conexiones ocupadas hace algun tiempo
      ArrayList vAux;
      // vAux is the same list as vOcupados, so reclaimed entries are overwritten with -1 in place
      // and then filtered into a new list; nothing is removed while the loop runs, so its bound
      // stays valid.
      vAux = vOcupados;
      for ( i = 0 ; i < iTamOcupados ; i++ )
      {
        conex = ( sfconexpool ) vPool.get( ( ( Integer ) vOcupados.get( i ) ).
                                           intValue() );
        // A slot is reclaimed when it has no connection or was claimed more than
        // TIEMPO_ESPERA_MAXIMO ago: with the default 60000, a slot claimed 70 seconds earlier is
        // rolled back, closed and reset to SIN_CONEXION.
        if ( ( conex.Estado == CANAL_OCUPADO ||
               conex.Estado == CANAL_LIBRE || conex.Con == null ) &&
             ( ( System.currentTimeMillis() - conex.ActivoDesde >
                 TIEMPO_ESPERA_MAXIMO ) ||
               conex.Con == null ) )
        {
          cierraConexion( conex.Con );
          conex.Con = null;
          conex.Estado = SIN_CONEXION;
          //se marca para eliminarla del vector de ocupados
          vAux.set( ( int ) i , new Integer( -1 ) );
        }
      }

      vOcupados = new ArrayList();

      for ( i = 0 ; i < iTamOcupados ; i++ )
      {
        j = ( ( Integer ) vAux.get( ( int ) i ) ).intValue();

        if ( j != -1 )
        {
          vOcupados.add( new Integer( j ) );
        }
      }
      _hmOcupados.put( poolActual , vOcupados );

      iTamOcupados = vLibres.size();
      vAux = vLibres;
      for ( i = 0 ; i < iTamOcupados ; i++ )
      {
        conex = ( sfconexpool ) vPool.get( ( ( Integer ) vLibres.get( i ) ).
                                           intValue() );

        // Released slots are aged by ActivoDesde, the time they were last claimed, not the time
        // they were released.
        if ( ( conex.Estado == CANAL_OCUPADO ||
               conex.Estado == CANAL_LIBRE || conex.Con == null ) &&
             ( ( System.currentTimeMillis() - conex.ActivoDesde >
                 TIEMPO_ESPERA_MAXIMO ) ||
               conex.Con == null ) )
        {
          cierraConexion( conex.Con );
          conex.Con = null;
          conex.Estado = SIN_CONEXION;
          //se marca para eliminarla del vector de libres
          vAux.set( ( int ) i , new Integer( -1 ) );
        }
      }

      vLibres = new ArrayList();
      for ( i = 0 ; i < iTamOcupados ; i++ )
      {
        j = ( ( Integer ) vAux.get( ( int ) i ) ).intValue();

        if ( j != -1 )
        {
          vLibres.add( new Integer( j ) );
        }
      }

      _hmLibres.put( poolActual , vLibres );



      //Ahora mirar si hay alguna libre
      for ( i = 0 ; i < maxconn ; i++ )
      {
        conex = ( sfconexpool ) vPool.get( i );
        switch ( conex.Estado )
        {

          // A failure of the Oracle session statement, which sets '.' as decimal and ',' as group
          // separator, is ignored, so the connection is still returned where the statement is
          // rejected.
          case SIN_CONEXION:
              conex = ( sfconexpool ) vPool.get( i );
            conex.Con = obtenConexion( poolActual , sUrlBD , sUserBD , sPassBD );
            if (  conex.Con == null )
            {
              throw new Exception("sfconex: No se ha podido establecer una conexion con estado SIN_CONEXION");
            }
            conex.Con.setAutoCommit( false );
            try{
              Statement stmt = conex.Con.createStatement();
              stmt.executeQuery( "alter session set NLS_NUMERIC_CHARACTERS='.,'" );
          }catch(Exception e){
          }
            conex.Estado = CANAL_OCUPADO;
            conex.ActivoDesde = System.currentTimeMillis();
            conex.ConexActiva = System.currentTimeMillis();
            conex.Al = al;
            conex.strLlamante = llamante;
            vPool.set( i , conex );
            _hmPool.put( poolActual , vPool );

            DruidaCache.modificar( sfconex.poolActual , Integer.toString( i ) , conex );

            vOcupados.add( new Integer( i ) );
            _hmOcupados.put( poolActual , vOcupados );

            return( Connection ) ( conex.Con );

          case CANAL_LIBRE:
            //regeneracion de conexion
            if ( ( System.currentTimeMillis() - ( ( sfconexpool ) vPool.get( i ) ).ConexActiva ) >
                 TIEMPO_ESPERA_VIDA )
            {
              conex = ( sfconexpool ) vPool.get( i );
               cierraConexion( conex.Con );
               conex.Con = null;
              conex.Con = obtenConexion( poolActual , sUrlBD , sUserBD , sPassBD );
              if (  conex.Con == null )
              {
                throw new Exception("sfconex: No se ha podido establecer una conexion con estado CANAL_LIBRE");
              }
              conex.Con.setAutoCommit( false );
              try{
                Statement stmt = conex.Con.createStatement();
                stmt.executeQuery( "alter session set NLS_NUMERIC_CHARACTERS='.,'" );
            }catch(Exception e){
            }
            }
            conex.ConexActiva = System.currentTimeMillis();

            conex.Estado = CANAL_OCUPADO;
            conex.ActivoDesde = System.currentTimeMillis();
            conex.Al = al;

            conex.strLlamante = llamante;

            conex.numPeti++;
            vPool.set( i , conex );
            _hmPool.put( poolActual , vPool );

            conex.numPeti--;
            DruidaCache.modificar( sfconex.poolActual , Integer.toString( i ) , conex );


            vOcupados.add( new Integer( i ) );
            _hmOcupados.put( poolActual , vOcupados );

            // Moving the index from the released list to the occupied list lets the next sweep age
            // the slot under its new state.
            int iIndice = ( int ) vLibres.indexOf( new Integer( ( int ) i ) );
            if ( iIndice != -1 )
            {
              vLibres.remove( iIndice );
              _hmLibres.put( poolActual , vLibres );
            }

            return( Connection ) ( conex.Con );

          case CANAL_OCUPADO:
            //Conexion ocupada demasiado tiempo: se regenera
            if ( ( System.currentTimeMillis() - ( ( sfconexpool ) vPool.get( i ) ).ActivoDesde ) >
                 TIEMPO_ESPERA_MAXIMO )
            {
              conex = ( sfconexpool ) vPool.get( i );
              cierraConexion( conex.Con );
              conex.Con = null;
              conex.Con = obtenConexion( poolActual , sUrlBD , sUserBD , sPassBD );
              if (  conex.Con == null )
              {
                throw new Exception("sfconex: No se ha podido establecer una conexion con estado CANAL_OCUPADO");
              }

              conex.Con.setAutoCommit( false );
              try{
                Statement stmt = conex.Con.createStatement();
                stmt.executeQuery( "alter session set NLS_NUMERIC_CHARACTERS='.,'" );
            }catch(Exception e){
            }
              conex.ActivoDesde = System.currentTimeMillis();
              conex.Al = al;

              conex.strLlamante = llamante;

              conex.numPeti++;
              vPool.set( i , conex );
              _hmPool.put( poolActual , vPool );

              conex.numPeti--;
              DruidaCache.modificar( sfconex.poolActual , Integer.toString( i ) , conex );

              return( Connection ) ( conex.Con );
            }
        } //switch

      }

    } //try
    catch ( java.sql.SQLException sqle )
    {
        throw new Exception("sfconex: "+sqle.getMessage());
    }

    // Reached when every slot is occupied and none has passed the limit.
    throw new Exception("sfconex: No se ha encontrado ninguna conexi\u00f3n libre");
  } //get()


  /**
   * Rolls back before closing, so uncommitted work is discarded; a failure of either step is
   * ignored and null does nothing.
   */
  private static void cierraConexion( Connection con )
  {
    if ( con == null ) return;
    try{ con.rollback(); }catch(Exception e){}
    try{ con.close(); }catch(Exception e){}
  }

  /**
   * When "<pool>.POOL" is configured, for example BD.POOL, its value is passed by reflection to
   * lookup on the object DruidaConstructor.getObjetoNegocio returns for
   * javax.naming.InitialContext. getConnection is then called on the result; otherwise
   * DriverManager opens a direct connection.
   */
  private static Connection obtenConexion( String poolActual , String sUrlBD , String sUserBD , String sPassBD )
      throws
      Exception
  {
    if ( Contexto.getPropiedadNoException( poolActual + ".POOL" ) != null )
    {
      Object objPool = null;


      String stringLookUp = "javax.naming.InitialContext";
      Object objetoNegocio = DruidaConstructor.getObjetoNegocio(stringLookUp);
      //Se invoca InitialContext.lookup a traves de reflexion
      String[] argsLookUp = new String[1];
      argsLookUp[0] = "java.lang.String";
      Object[] argsInvocation = new Object[1];
      argsInvocation[0] = Contexto.getPropiedadNoException( poolActual + ".POOL" );
      objPool = objetoNegocio.
          getClass().
          getDeclaredMethod( "lookup",
                             Class.forName(argsLookUp[0]) )
          .invoke( objetoNegocio , argsInvocation );

      // getDeclaredMethod finds only methods declared by the object's own class, not inherited
      // ones.
      Connection con = ( Connection ) objPool.getClass().
          getDeclaredMethod(
          "getConnection" ).invoke( objPool );

      con.setAutoCommit( false );
      return con;

    }
    else
    {
      return java.sql.DriverManager.getConnection( sUrlBD , sUserBD , sPassBD );
    }
  }
}
