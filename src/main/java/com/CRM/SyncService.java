package com.CRM;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SyncService{

	public static final String NULL_Marker="~~NULL~~";
	
	//Synchronization flags
	//La gestione dei flag è realizzata applicando delle maschere sul campo SessionFlags.
	//I comandi disponibili sono: ResetSessionFlags, SetSessionFlag, TestSessionFlag, ResetSessionFlag.
	public final static int FL_SYNCME=1;       //Specifica se nella sessione va sincronizzato il DB locale / come lato client
	public final static int FL_SYNCPARTNER=2;  //Specifica se nella sessione va sincronizzato il DB remoto  / come lato server
	public final static int FL_RESYNCPARTNER=4;//Specifica se nella sessione va risincronizzato in ogni caso il DB remoto  / come lato server
	public final static int FL_USEOPTLOCK=8;   //Il server gestisce l'optimistic lock

    public SQLiteDatabase DB=null;
	protected Service MainSvc=null;         //Master application
    protected boolean ResetSchemaCache=false;  //Indica se è necessario effettuare il reset della cache

	//Synchronization fields
	public String ServerURL="";				//Server to sync with
	public String ClientUsername="";		//Client username (always required for handshaking)	
	public String ClientPassword="";		//Client password (always required for handshaking)	
	public boolean IsSynchronizing=false;   //Check if sync is running
	public int ResponseFormat=0;            //type of response to be sent to the client
	public int ConnectionTimeout=0;         //connection timeout for the HTTP request; 0 means the default timeout
	protected LinkedList<String> ClassToResync;		//Classes to resync if needeed: this contains class names of base or proprietary entities
	protected Element ErrList;              //List of document in error
    protected Element ServerErrList;        //List of document (from server) in error
	protected int SessionFlags;             //Synchronization flags
	
	public int MaxDocuments;                //Max documents to send to the server
	public int TotalDocuments;              //Total number of document to be sync'ed (if specified)
	public int ActualDocument;              //Document processed in the actual session
	public boolean Aborted;                 //Flag enabling the abort procedure
	public boolean Completed;               //Status of the last sync: false means a sincronization has to
											//start immediately
	public boolean PreCount;                //Esegue un pre-conteggio dei documenti prima di effettuare la sincronizzazione
	public int ProcessedDocs;               //Documents processed
	
	public String LastDocument="";
	protected HashMap<String, TableMD> MDMap; //Hashmap used to store metadata information
	
	protected Date StartSyncTS;             //Sync start timestamp
	protected int ServerElapsedTime=-1;     //Time spent by the server (this includes queries etc)
	protected int NetworkElapsedTime=-1;    //Time spent by the network (connection and data transfer, this is calculated as the time spent for the request less the time spent by the server for manage it)
	protected int ClientElapsedTime=-1;     //Time spent by native application for write in the db
	protected int TotalChanges=-1;          //Variations applied
	protected float	iProgress;					//Current level of progress (from 0 to 1)
	protected int iProgressTotal;				//Current value for total records to elaborate
    
	//Constructor
	public SyncService(Service SvcContext){
		super();
		//General parameter
		MainSvc=SvcContext;
		
		//Synchronization parameter
		MDMap=new HashMap<String, TableMD>(); 
		ClassToResync=new LinkedList<String>();
		ErrList=null;
        ServerErrList=null;
		MaxDocuments=0;
		TotalDocuments=-1;
		ActualDocument=0;
		Aborted=false;
		Completed=false;
		ProcessedDocs=-1;
		iProgress=0;
		iProgressTotal=0;
		// Inizializza i flag di sessione
		ResetSessionFlags();
	}

	public float GetProgress(boolean Stop){
		synchronized(this){
			if (!this.Aborted)
				this.Aborted=Stop;
				if (this.Aborted)
					this.iProgress=-1;
		return this.iProgress;
		}
	}

	public void SetProgress(int iIter,int iTotal)
	{
		synchronized(this){
			if (iTotal!=-1)
				this.iProgressTotal=iTotal;
			this.iProgress=Math.min((float) iIter/this.iProgressTotal,0.99999995f);
		}
	}

	/**
	 * Set database to be used in synch operations
	 */
	public void SetSyncDB(String dbFileName){
		String dbSQLiteDBPath=MainSvc.dbSQLiteDBPath(dbFileName);
		try {
			DB=SQLiteDatabase.openOrCreateDatabase(dbSQLiteDBPath, null);
		} catch (Exception ex){
			Glb.DLog(String.format("[SyncService::SetSyncDB] Can't open database with path = %s. Error = %s", dbSQLiteDBPath,ex.getLocalizedMessage()));
		}	
	}

	public void ResetSessionFlags(){
		//All flags set
		SessionFlags=255;
	}

	public boolean TestSessionFlag(int iFlag){
		return ((iFlag & SessionFlags) != 0) ;
	}

	public void ResetSessionFlag(int iFlag){
		SessionFlags=(SessionFlags & (~iFlag));
	}

	public void SetSessionFlag(int iFlag){
		SessionFlags = (SessionFlags | iFlag);
	}

	protected void ClearPartialCounters(){		
		synchronized(this){
			TotalDocuments=-1;
			ActualDocument=0;
			Aborted=false;
			Completed=false;
			ProcessedDocs=0;
			ServerElapsedTime=0;
			NetworkElapsedTime=0;
			ClientElapsedTime=0;
			TotalChanges=0;
		}
	}


	/**
	 * Public synchronization routine: synchronizes the local db data with the remote db
	 */
	public void SyncToServer(){
		int ClientOK;		//Flag to detect if the client (local db) was updated correctly during the synch process

		StartSyncTS=new Date();
		this.iProgress=0;

		MDMap.clear();
		
		IsSynchronizing=true;
		ResetSchemaCache=false;
		ClearPartialCounters();

		Glb.DLog("[SyncService::SyncToServer] Starting synchronization");

		ClientOK=1;
		try{
			try{
				Document doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		        Element root = doc.createElement("root");
		        doc.appendChild(root);
		        ErrList=doc.createElement("client");
		        root.appendChild(ErrList);
		        ServerErrList=doc.createElement("server");
		        root.appendChild(ServerErrList);

		        if (DB==null)
		        	synchronized(this){
		        		this.Aborted=true;
		        	}
		        
		        boolean ProcessOK=true;		//Result of the last processing of the server variations
				while (!this.Completed && !this.Aborted){
					DB.beginTransaction();
					int DNA=0;
					String LastDOM="",TS="",LastDoc="";
					Cursor DNAC=DB.rawQuery("select DNA,DOCDOM,TS,CONTENT from ZZ_SYNC where ID=1 and STATUS='.'", null);
					if (DNAC.getCount()>0){
						DNAC.moveToFirst();
						DNA=DNAC.getInt(0);
						LastDOM=DNAC.getString(1);
						TS=DNAC.getString(2);
						LastDoc=DNAC.getString(3);
					}
					DNAC.close();
					Glb.DLog(String.format("[SyncService::SyncToServer] Start synchronization from ID = %d", DNA));
					Glb.DLog(String.format("[SyncService::SyncToServer]   Server = %s",this.ServerURL));
					Glb.DLog(String.format("[SyncService::SyncToServer]   UserName = %s",this.ClientUsername));
					Glb.DLog("[SyncService::SyncToServer]   Password = ********");
					Glb.DLog(String.format("[SyncService::SyncToServer]   Last Dom = %s",LastDOM));
					Glb.DLog(String.format("[SyncService::SyncToServer]   Last Doc = %s",LastDoc));
					Glb.DLog(String.format("[SyncService::SyncToServer]   Time Stamp = %s",TS));
					Glb.DLog(String.format("[SyncService::SyncToServer]   Pre Count = %b",PreCount));

					StringBuffer  OutBuffer=new StringBuffer(); 

					OutBuffer.append("<ss username=\""+Glb.HTMLEncode(ClientUsername)+"\" ");
					OutBuffer.append("password=\""+Glb.HTMLEncode(ClientPassword)+"\" ");
					OutBuffer.append("dom=\""+Glb.HTMLEncode(LastDOM)+"\" ");
					OutBuffer.append("lastdoc=\""+Glb.HTMLEncode(LastDoc)+"\" ");
					OutBuffer.append("ts=\""+TS+"\" ");
					OutBuffer.append("native=\"1\" ");
					OutBuffer.append("from=\""+DNA+"\" ");
					if (PreCount)
						OutBuffer.append("precount=\"1\" ");
					String DNID=Glb.getDevNotifID();
					if (DNID.length()>0){
						DNID=String.format("AND_%s_%s", DNID, MainSvc.GUID);
						OutBuffer.append("dnid=\""+DNID+"\" ");
					}
					OutBuffer.append("max=\""+MaxDocuments+"\">");
					if (TestSessionFlag(FL_SYNCPARTNER))
						//Add all stored data
						GetClientVariations(OutBuffer);
					ListIterator<String> it=this.ClassToResync.listIterator();
					while(it.hasNext()){
						OutBuffer.append("<rs cls=\""+Glb.HTMLEncode(it.next())+"\" />");
					}
					OutBuffer.append("</ss>");

					boolean Canceled=false;
					String Response;
					Element SS=null;
					// Send HTTP request and dump responce
					HashMap<String,String> http_params = new HashMap<String,String>();
					http_params.put("SYNCDATA", OutBuffer.toString());
					http_params.put("WCI", "SYNC");
					http_params.put("FTR", Integer.toString(this.ResponseFormat));
					http_params.put("ID_RESPONSETYPE", "TEXT");
			        http_params.put("URL", this.ServerURL);
			        if (this.ConnectionTimeout>0)
			        	http_params.put("ID_TIMEOUT", Integer.toString(this.ConnectionTimeout));
					Date NetSyncTS=new Date();
					Response=MainSvc.HTTPREQ(http_params, false);
					Date NetEndSyncTS=new Date();
					Glb.DLog(String.format("[SyncService::SyncToServer] Received %d bytes from server", Response.length()));
					if (Response.length()<20000 && Glb.debug)
						Glb.DLog(String.format("[SyncService::SyncToServer] Content = %s", Response));
					
		            DocumentBuilder builder;
		    		try {
		    			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		    			try {
		    				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    			}
		    			catch(Exception fex) {
		    				// Feature not supported by the platform parser
		    			}
		    			builder = factory.newDocumentBuilder();
		    			Document doc2 = builder.parse(new InputSource(new StringReader(Response)));
		    			SS=doc2.getDocumentElement();
		    		}
		    		catch(Exception ex) {
		    			Glb.DLog("[SyncService::SyncToServer] Parse XML failed");
		    			SS=null;
		    		}
		    		
					if (SS!=null && SS.getNodeName().equals("ss")){
						//Update the elapsed time
						long ReceivedTime=NetEndSyncTS.getTime()-NetSyncTS.getTime();
						UpdateElapsedTimes(SS,(int)ReceivedTime);
						
						Canceled=!CheckResponse(SS, "SyncToServer");
						if (Canceled){
							synchronized(this){
								this.Aborted=true;
							}
						}
						else {
							// Se è la prima sincronizzazione su un server svuotiamo il contenuto della ClassToResync
							if (!PreCount){
								if (SS.getAttribute("lastdoc").length()==0 || SS.getAttribute("resync").equals("yes")){
									ClassToResync.clear();	
								}
							}
							if (PreCount){
								// Si imposta in Pre-Count
								// Viene impostata con il numero totale di documenti
								TotalDocuments=Integer.valueOf(SS.getAttribute("total"));
								PreCount=false;
							}
							// Viene tenuto traccia del valore di TotalDocuments se definito
							else if (TotalDocuments==-1 && MaxDocuments==0){
								NodeList DOs=SS.getChildNodes();
								int DOLen=DOs.getLength();
								TotalDocuments=0;
								for(int d=0;d<DOLen;d++){
									Node n=DOs.item(d);
									if (n.getNodeName().equals("do") && n instanceof Element) {
										// Le variazioni in errore definitivo (ss_err=2) non vengono conteggiate
										if (!((Element)n).getAttribute("ss_err").equals("2"))
											TotalDocuments=TotalDocuments+1;
									}
								}
							}
							if (TotalDocuments!=-1)
								Glb.DLog(String.format("[SyncService::SyncToServer] Total documents to sync = %d",TotalDocuments));

							if (TestSessionFlag(FL_SYNCME))
								ProcessOK=ProcessAndSave(SS,"", 11);
							
							this.Completed=!SS.getAttribute("completed").equals("no");
							
							//If sync fails on the client or is aborted, the client is no longer up to date
							ClientOK=(ClientOK!=0 && ProcessOK && !this.Aborted)?1:0;

							//Update fields PK and synch STATUS
							String MaxID=SS.getAttribute("maxid");
							String DOM=SS.getAttribute("dom");
							
							SimpleDateFormat sdf=new SimpleDateFormat();
							sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
							if (Completed && ClientOK==1)
								TS=sdf.format(new Date());
							LastDoc=SS.getAttribute("lastdoc");
							
							DB.execSQL("update ZZ_SYNC set DNA=?, DOCDOM=?, TS=?, CONTENT=? where ID=1", new Object[]{MaxID,DOM,TS,LastDoc});
							//Delete the intermediate elaboration steps
							DB.execSQL("delete from ZZ_SYNC where STATUS NOT IN ('.','0','1','2')");
							Glb.DLog(String.format("[SyncService::SyncToServer] End synchronization. Server MaxID=%s",MaxID));
							
							if (!Completed){
								Glb.DLog("[SyncService::SyncToServer] Synchronization is not yet completed. Running again.");
								Glb.DLog(String.format("[SyncService::SyncToServer]   Aborted = %b",Aborted));
							}
						}
					}
					else {
						// No sync answer: end the sync as failed, not ask again
						Canceled=true;
						synchronized(this){
							this.Aborted=true;
						}
					}
					
					if (Canceled){
						//Rollback the transaction
						ClientOK=0;
						DB.endTransaction();
					}
					else {
						DB.setTransactionSuccessful();
						DB.endTransaction();
					}
				}
			
			} catch (Exception ex) {
				Glb.DLog(String.format("[SyncService::SyncToServer] Error: %s, %s", ex.toString(), ex.getLocalizedMessage()));
				DB.endTransaction();
				synchronized(this){
					this.Aborted=true;
				}
				ClientOK=0;
			}
		} finally {
			//Close DB
	        if (DB!=null){
	        	DB.close();
	        	DB=null;
	        }
	        
			synchronized(this){
				this.iProgress=1;
			}
			IsSynchronizing=false;

			//Get the sync time
			synchronized(this){
				Date EndSyncTS=new Date();
				ClientElapsedTime=((int)(EndSyncTS.getTime()-this.StartSyncTS.getTime()))-ServerElapsedTime-NetworkElapsedTime;
			}
			
			//Fire a sync event
			int iTotalDocuments=TotalDocuments!=-1?TotalDocuments:ProcessedDocs;
			MainSvc.ExecuteJS(String.format("new IDEvent(\"SYNC\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \"%s\", \"%s\", \"%s\", %d, null, null, %d);",
									((ClientOK!=0)?"1":"0"),
									(ResetSchemaCache)?"1":"0",
									TextUtils.join(",", MDMap.keySet()),                               
									iTotalDocuments, TotalChanges));

			//Reset the Flush Schema Cache flag
			ResetSchemaCache=false;
			ClassToResync.clear();
		}
		//Log sync finish
		Glb.DLog(String.format("[SyncService::SyncToServer] Synchronization completed in %.1f seconds", ((System.currentTimeMillis()-StartSyncTS.getTime())/1000f)));

	}

	protected void GetClientVariations(StringBuffer SendXMLString){
		// Legge tutte le variazioni presenti nel database
		Cursor DNAC=DB.rawQuery("select ID, DNA, STATUS, CONTENT from ZZ_SYNC where STATUS NOT IN ('.','0','1','2') order by ID", null);
		if (DNAC.getCount()>0)
			DNAC.moveToFirst();
		while(!DNAC.isAfterLast()){
			String ID=DNAC.getString(0);
			String dna=DNAC.getString(1);
			String ST=DNAC.getString(2);
			String content=DNAC.getString(3);
			DNAC.moveToNext();
			boolean dnaFound=false;
			ListIterator<String> it=this.ClassToResync.listIterator();
			while(it.hasNext()){
				int pos=dna.indexOf("\""+it.next()+"\"");
				if (pos >-1 && dna.indexOf("}{",pos)==-1){
					dnaFound=true;
					break;
				}
			}
			if (!dnaFound){
				SendXMLString.append("<do ss_id=\""+ID+"\"");
				SendXMLString.append(" ss_dna=\""+Glb.HTMLEncode(dna)+"\"");
				SendXMLString.append(" ss_stt=\""+ST+"\"");
				if (Glb.debug)
					Glb.DLog(String.format("[SyncService::GetClientVariations] Send ID=%s, ST=%s, dna=%s", ID, ST, dna));
				if (Glb.debug)
					Glb.DLog(String.format("[SyncService::GetClientVariations] Content = %s", content));
				if (content.length()>3)
					SendXMLString.append(content.substring(3));
				else
					SendXMLString.append("/>");
			}
		}
		DNAC.close();
	}

	protected boolean ProcessAndSave(Element XMLRoot,String DNA,int iSteps){
		boolean Fail=false;
		NodeList DOs=XMLRoot.getChildNodes();
		int DOLen=DOs.getLength();
		for(int d=0;d<DOLen;d++){
			Node n=DOs.item(d);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element el=(Element) n;
				//Save the base metadata
				if (el.getNodeName().equals("md")){
					String TbName=el.getAttribute("table");
					TableMD TB=new TableMD(TbName,el.getAttribute("dbcodes"),el.getAttribute("pk"),el.getAttribute("types"),el.getAttribute("dna"));
					MDMap.put(el.getAttribute("table"),TB);
				}
				else {
					//Process the dataset
					boolean Res=ProcessVariation(el);
					Fail=Fail || !Res;
					if (Res){
						if (!ResetSchemaCache && (el.getNodeName().equals("DO_SCHEME")
								|| el.getNodeName().equals("DO_PROPSCHEME"))
								)
						{
							ResetSchemaCache=true;
						}
						ActualDocument=ActualDocument+1;
					}
					//Update the progress bar
					UpdateProgressBar(iSteps);
				}
			}
		}
		return !Fail;
	}

	/**
	 * Aggiorna la progress bar dell'avanzamento della sincronizzazione
	 */
	protected void UpdateProgressBar(int iSteps){
		if (iSteps==11){
			if ((ProcessedDocs+ActualDocument) % 100 > 0)
				return;
			synchronized(this){
				// Imposta i tempi di sincronizzazione (totale ed del server)
				Date EndSyncTS=new Date();
				ClientElapsedTime=((int)(EndSyncTS.getTime()-this.StartSyncTS.getTime()))-ServerElapsedTime-NetworkElapsedTime;
			}
			// Se il totale documenti è sconosciuto viene gestito avendo come riferimento il valore del parametro MaxDocuments
			int iTotalDocs=TotalDocuments==-1?ProcessedDocs+ActualDocument+MaxDocuments*2:TotalDocuments*2;
			this.SetProgress(ProcessedDocs+ActualDocument,iTotalDocs);
			}
	}

	protected boolean ProcessVariation(Element RecordItem)
	{
		boolean Fail=false;
		if (!RecordItem.getNodeName().equals("do"))
			return true;
		String DNA = RecordItem.getAttribute("ss_dna");
		String ST = RecordItem.getAttribute("ss_stt");
		String RecordID = RecordItem.getAttribute("ss_id");
		String do_err = RecordItem.getAttribute("ss_err");
		boolean Inserting = RecordID.equals("0");
		TableMD MD = MDMap.get(DNA);

		// Si aggiorna il numero di elementri processati
		if (!do_err.equals("2"))
			ProcessedDocs++;
		
		if (MD == null){
			Glb.DLog(String.format("[SyncService::ProcessVariation] Cannot process data for document %s", DNA));
			return true;
		}
		
		Element DoDo=null;
		if (do_err.length()>0 && MD.Dna.length()>0){
			DoDo=ServerErrList.getOwnerDocument().createElement("do");
			DoDo.setAttribute("ss_stt", ST);
			this.ServerErrList.appendChild(DoDo);
		}
		if (ST.equals("D"))
		{
			// Delete
			String SQL=MD.getDeleteSQL();
			Object[] BindValues=new Object[MD.Pks.length];
			for(int idx = 0; idx < MD.Pks.length; idx++) {
				int pk=MD.Pks[idx];
				String P=RecordItem.getAttribute("P"+Integer.toString(pk));
				BindValues[idx]=StringToValue(P,MD.Types[pk-1],Inserting);
				}
			if (Glb.debug)
				Glb.DLog(String.format("[SyncService::ProcessVariation] %s, %s", SQL, Arrays.toString(BindValues)));
			try{
				DB.execSQL(SQL, BindValues);
				}
			catch(Exception ex) 
			{
				Fail=true;
				Glb.DLog(String.format("[SyncService::ProcessVariation] Can't execute %s (Params = %s). Error = %s", SQL, Arrays.toString(BindValues), ex.getLocalizedMessage()));
			}
		}
		else {
			// Insert or Update
			// Per prima cosa si verifica le property iniziano per P e si costruisce i due valori BindValues per la Insert semplice (valori e posizioni)
			SparseArray<Object> BindValues=new SparseArray<Object>();
			NamedNodeMap atts=RecordItem.getAttributes();
			for(int j=0;j<atts.getLength();j++){
				String AttName=atts.item(j).getNodeName();
				String Value=atts.item(j).getNodeValue();
				if (AttName.startsWith("ss_") || AttName.endsWith("_old"))
				{
					// Attributi ignorati
				}
				else if (AttName.endsWith("_err"))
				{
					Fail=true;
					String PropName=AttName.substring(0,AttName.length()-4);
					String Err=Glb.HTMLDecode(Value,true);
					Glb.DLog(String.format("[SyncService::ProcessVariation] Property %s error: %s", PropName, Err));
					DoDo.setAttribute(AttName, Err);
				}
				else if (AttName.startsWith("do_err"))
				{
					Fail=true;
					String Err=Glb.HTMLDecode(Value,true);
					Glb.DLog(String.format("[SyncService::ProcessVariation] Document error: %s", Err));
					DoDo.setAttribute(AttName, Err);
				}
				else
				{
					int ColID=0;
					if (AttName.length()>1 && AttName.startsWith("P")){
						try {
							ColID=Integer.parseInt(AttName.substring(1));
						}
						catch(NumberFormatException nfe)
						{
							ColID=0;
						}
					}
					if (ColID!=0){
						TotalChanges=TotalChanges+1;
						BindValues.put(ColID, StringToValue(Value,MD.Types[ColID-1],Inserting));
						}
					}
				}
			//If it has a dna, let's build a document and send back to server
			if (MD.Dna.length()>0) {
				DNA=MD.Dna;
				for(int idx = 0; idx < MD.Pks.length; idx++) {
					DNA=DNA+","+BindValues.get(MD.Pks[idx]);
					}
				if (DoDo!=null)
					DoDo.setAttribute("ss_dna", DNA);
			}
			if (do_err.equals("2"))	//If we have a definitive error we skip the execution of the query
				return !Fail;
			
			//Build Insert or Update SQL statement
			String SQL;
			Object[] BindValuesArray;
			if (ST.equals("U")) { //Update
				SQL=MD.getUpdateSQL(BindValues);
				BindValuesArray = new Object[BindValues.size()+MD.Pks.length];
				for(int idx = 0; idx < BindValues.size(); idx++)
					BindValuesArray[idx]=BindValues.valueAt(idx);
				for(int idx = 0; idx < MD.Pks.length; idx++)
					BindValuesArray[BindValues.size()+idx]=BindValues.get(MD.Pks[idx]);
				}
			else  { //Insert
				SQL=MD.getInsertSQL(BindValues);
				BindValuesArray = new Object[BindValues.size()];
				for (int idx = 0; idx < BindValues.size(); idx++) 
					BindValuesArray[idx]=BindValues.valueAt(idx);
			}
		if (Glb.debug)
			Glb.DLog(String.format("[SyncService::ProcessVariation] %s, %s", SQL, Arrays.toString(BindValuesArray)));
		try{
			DB.execSQL(SQL, BindValuesArray);
			}
		catch(Exception ex) {
			Fail=true;
			Glb.DLog(String.format("[SyncService::ProcessVariation] Can't execute %s (Params = %s). Error = %s", SQL, Arrays.toString(BindValuesArray), ex.getLocalizedMessage()));
			DoDo=ErrList.getOwnerDocument().createElement("do");
			DoDo.setAttribute("ss_dna", DNA);
			DoDo.setAttribute("do_err1",ex.getLocalizedMessage());
			ErrList.appendChild(DoDo);
			}
		}
		return !Fail;
	}
	
	/**
	 * Converte il valore passato in un tipo oggetto valorizzato con il tipo giusto
	 * @param value Valore in chiaro
	 * @param DBType Tipo di dato definito nell'oggetto core del Database
	 * @return Object
	 */
	private Object StringToValue(String value, int DBType, boolean useOptimisticLocking){
		Object ObjectValue;
		if (NULL_Marker.equals(value))
			ObjectValue=null;
		else switch(DBType)
		{
			case 1: // Numeric
			case 5: // Numeric
				try{
					if (value.indexOf('.')<0 && value.indexOf(',')<0)
						ObjectValue=Long.valueOf(value);
					else 
						ObjectValue=Double.valueOf(value);
					}
				catch(Exception ex)
				{
					ObjectValue=new BigDecimal(value);
				}
				break;
			case 3: // Character
				if (useOptimisticLocking)
					value=Glb.HTMLDecode(value,true);
				ObjectValue=value;
				break;
			default:
				ObjectValue=value;
				break;
		}
		return ObjectValue;
	}
	
	private boolean CheckResponse(Element Root, String Action){
		String Canceled=Root.getAttribute("canceled");
		if (Canceled!=null && Canceled.equals("yes")){
			Glb.DLog(String.format("[SyncService::%s] Synchronization canceled by the server", Action));
			return false;
		}
		String Error=Root.getAttribute("error");
		if (Error!=null && Error.length()>0){
			Error=Glb.HTMLDecode(Error, true);
			Glb.DLog(String.format("[SyncService::%s] Synchronization failed with error: %s", Action, Error));
			return false;
		}
		return true;
	}

	/**
	 * Aggiorna i tempi di elaborazione calcolati dal lato Server e dalla rete (Client)
	 * @param Root Elemento dalla quale leggere il valore degli elementi in ms
	 * @param NetTime Tempo calcolato nel client sulla rete
	 */
	protected void UpdateElapsedTimes(Element Root, int NetTime ) {
		if (Root.getAttribute("elapsedMS").length()>0){
			int ElapsedMS=Integer.valueOf(Root.getAttribute("elapsedMS"));
			synchronized(this){
				ServerElapsedTime=ServerElapsedTime+ElapsedMS;
				//NetworkTime=Elapsed-ServerTime
				NetworkElapsedTime=NetworkElapsedTime+NetTime-ElapsedMS;
			}
		}
	}

	/**
	 * Restituisce i tempi della sincronizzazione in formato JSON
	 */
	public String GetElapsedTimes() {
		String Result;
		synchronized(this){
			Result=String.format("{\"server\": %d, \"network\": %d, \"client\": %d, \"final\": %d }",
								ServerElapsedTime, 
								NetworkElapsedTime,
								ClientElapsedTime,
								(IsSynchronizing)?0:1);
		}
		return Result;
	}

	public String GetAllDocsInError()
	{
		try{
			StringWriter SW=new StringWriter ();
			StreamResult SR= new StreamResult(SW);
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			transformer.transform(new DOMSource(this.ServerErrList.getOwnerDocument()), SR);
			return SW.toString();
		}
		catch(Exception ex)
		{    
			return ex.getLocalizedMessage();
        }
	}

	//Table metadata
	private class TableMD {
		String TableName;
		String[] DbCodes;	//Convert the column index (1 based) to A_INDEX
		int[] Pks;
		int[] Types;
		String Dna;			//Valore della Dna del documento (riferimento remoto)
		String DeleteSQL;
		public TableMD(String PureTbName, String DbCodes, String Pks, String Types, String DNA){
			this.DeleteSQL=null;
			this.TableName=PureTbName.substring(PureTbName.indexOf('.')+1);
			this.DbCodes=DbCodes.split(",");
			this.Dna=DNA;
			String[] XPks=Pks.split(",");
			this.Pks=new int[XPks.length];
			for (int i=0;i<XPks.length;i++)
				this.Pks[i]=Integer.valueOf(XPks[i]);
			String[] XType=Types.split(",");
			this.Types=new int[XType.length];
			for (int i=0;i<XType.length;i++)
				this.Types[i]=Integer.valueOf(XType[i]);
		}
		public String getInsertSQL(SparseArray<Object> BindValues){
			StringBuilder sb=new StringBuilder("INSERT OR REPLACE INTO ");
			sb.append(this.TableName);
			sb.append('(');
			boolean firstIteration=true;
			for (int i=0;i<BindValues.size();i++){
				if (!firstIteration)
					sb.append(',');
				sb.append(this.DbCodes[BindValues.keyAt(i)-1]);
				firstIteration=false;
			}
			sb.append(") VALUES (");
			firstIteration=true;
			for (int i=0;i<BindValues.size();i++){
				if (!firstIteration)
					sb.append(',');
				sb.append('?');
				firstIteration=false;
			}
			return sb.append(')').toString();
		}
		
		public String getUpdateSQL(SparseArray<Object> BindValues){
			StringBuilder sb=new StringBuilder("UPDATE ");
			sb.append(this.TableName);
			sb.append(" SET ");
			boolean firstIteration=true;
			for (int i=0;i<BindValues.size();i++){
				if (!firstIteration)
					sb.append(',');
				sb.append(this.DbCodes[BindValues.keyAt(i)-1]);
				sb.append("=?");
				firstIteration=false;
			}
			firstIteration=true;
			for(int idx = 0; idx < this.Pks.length; idx++){
				if (firstIteration)
					sb.append(" WHERE ");
				else
					sb.append(" AND ");
				sb.append(this.DbCodes[this.Pks[idx]-1]);
				sb.append("=?");
				firstIteration=false;
			}
			return sb.toString();
		}

		public String getDeleteSQL(){
			if (this.DeleteSQL!=null)
				return this.DeleteSQL;
			StringBuilder sb=new StringBuilder("DELETE FROM ");
			sb.append(this.TableName);
			boolean firstIteration=true;
			for(int idx = 0; idx < this.Pks.length; idx++){
				if (firstIteration)
					sb.append(" WHERE ");
				else
					sb.append(" AND ");
				sb.append(this.DbCodes[this.Pks[idx]-1]);
				sb.append("=?");
				firstIteration=false;
			}
			this.DeleteSQL=sb.toString();
			return this.DeleteSQL;
		}
	}
}
