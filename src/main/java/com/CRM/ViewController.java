/*
 * Loads or creates the main Service from an info.xml in the app's internal storage, brings its
 * CACHE folder up to date with the asset files listed in the bundled Res/cache.xml, and then shows
 * the service. The constructor runs this whole sequence, so building a ViewController does file
 * I/O and starts the service. A map of ShellFile entries is loaded from the service and saved back
 * to it; it records each cached file's hash and write time. That map decides which assets are
 * copied and, after an install, which stale entries are deleted. The remaining public methods
 * forward lifecycle, barcode and permission events to mainSvc.
 */
package com.CRM;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ViewController {

    /**
     * Assigned in loadAndStartService and set back to null by _ViewController; the forwarding
     * methods below check it for null.
     */
    public Service mainSvc;
    /**
     * Holds one of the OR_DENY_ values below and starts at OR_DENY_NONE.
     */
    public int denyOrientations = OR_DENY_NONE;

	public static final int OR_DENY_NONE = 0;
	public static final int OR_DENY_LANDSCAPE = 1;
	public static final int OR_DENY_PORTRAIT = 2;

    ViewController() {
		loadAndStartService();
    }

    /**
     * WorkerService.onDestroy calls this just before it kills the process.
     */
    void _ViewController() {
        mainSvc = null;
    }

    /**
     * A service counts as new only when info.xml is missing. In that case the folders, fixed
     * identity fields and a fresh random app ID are written before any asset is handled, and every
     * listed asset is copied because the stored cache status is ignored.
     */
    void loadAndStartService() {
        boolean newService;

        // Carico il servizio principale
        String ROOT = Glb.theApp.getFilesDir().getAbsolutePath(); // Internal storage
        String path = ROOT + "/MainSvc/";
        File f = new File(path + "info.xml");
        if (f.exists())
            mainSvc = new Service(path);

        // Se non esiste lo creo
        newService = mainSvc == null;

        if (newService) {
            mainSvc = new Service();
            mainSvc.Path = path;
            try {
                // A failure here is only logged; the service is still configured and written
                // below.
                Glb.createFolder(mainSvc.Path);
            } catch (Exception e) {
                Glb.DLog("[Main::loadAndStartService] Can't create MainService dir: " + e.getLocalizedMessage());
            }
            try {
                Glb.createFolder(mainSvc.Path + "Data");
            } catch (Exception e) {
                Glb.DLog("[Main::loadAndStartService] Can't create DATA dir: " + e.getLocalizedMessage());
            }

            mainSvc.GUID = "FF9ADCFB-C7C3-45D7-8863-433005DC797A";
            mainSvc.Name = "MAIN";
            mainSvc.Type = 3;
            mainSvc.URL = (mainSvc.Type == 4) ? "http://0.0.0.0/CRM.aspx" : "http://mobile-crm.example/crm/crm.aspx";
            mainSvc.Settings = new HashMap<String, String>();

            // salvo l'identificativo random
            String newAppId = UUID.randomUUID().toString();
            // Written under key ID in the private AppPrefs preferences only when the service is
            // first created, so later starts that find info.xml leave the ID unchanged. commit
            // writes synchronously.
            SharedPreferences pref = Glb.theApp.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();
            ed.putString("ID", newAppId);
            ed.commit();

            if (!mainSvc.writeToXml())
                Glb.DLog("[Main::loadAndStartService] Can't save service " + mainSvc.Name);
        }

        // Gestisco gli aggiornamenti
        String pathCache = mainSvc.Path + "CACHE/";
        String assetsPath = ROOT + "/Res/";
        Glb.DLog("[Main::loadAndStartService] PATH = " + assetsPath);

        // Keyed by the asset name relative to Res/, as listed in cache.xml; filled from the saved
        // status and updated in place as files are installed.
        HashMap<String, ShellFile> shellFiles = new HashMap<String, ShellFile>();
        ShellFile shellFile;
        mainSvc.loadCacheStatus(shellFiles);

        // Becomes true only when at least one file was actually copied; it gates the cleanup pass
        // below.
        boolean bInstalledFiles = false;

        // Carico l'elenco dei file di sistema con la relativa versione
        ArrayList<ShellFile> assetResources = new ArrayList<ShellFile>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(Glb.theApp.getAssets().open("Res/cache.xml"));
            // Only element children of the root are read. Each one's name attribute is a relative
            // path, so a name a/b.js maps to Res/a/b.js in the assets and to CACHE/a/b.js under
            // the service path.
            for (int i = 0; i < doc.getDocumentElement().getChildNodes().getLength(); i++) {
                Node node = doc.getDocumentElement().getChildNodes().item(i);
                if (node instanceof Element) {
                    Element xmlFile = (Element) node;
                    String name = xmlFile.getAttribute("name");
                    String hash = xmlFile.getAttribute("hash");
                    boolean bInstall = false;
                    String src = "Res/" + name;
                    String dst = pathCache + name;

                    // uno nuovo? lo installo
                    shellFile = newService ? null : shellFiles.get(name);
                    // A known entry is recopied only when its stored hash differs from the one in
                    // cache.xml, compared ignoring case; otherwise nothing is copied and the entry
                    // is just kept.
                    if (shellFile == null) {

                        // Creo la directory per la risorsa di base
                        String pathWithoutFileName = dst.substring(0, dst.lastIndexOf("/"));
                        try {
                            Glb.createFolder(pathWithoutFileName);
                        } catch (Exception e) {
                            Glb.DLog("[Main::loadAndStartService] Can't create directory " + pathWithoutFileName);
                            // continue skips the rest of this entry, so it is neither recorded in
                            // shellFiles nor added to assetResources.
                            continue;
                        }

                        // Copio il file
                        if (!Glb.CopyFile(new FileOutputStream(dst), Glb.theApp.getAssets().open(src))) {
                            Glb.DLog("[Main::loadAndStartService] Can't write file " + dst);
                            continue;
                        } else {
                            bInstall = true;
                            bInstalledFiles = true;
                        }

                        // Aggiorno lo stato della cache
                        shellFiles.put(name, shellFile = new ShellFile());
                        shellFile.HASH = hash;
                        shellFile.Path = name;
                        shellFile.LastWriteTime = new Date();

                    } else if (shellFile.HASH.compareToIgnoreCase(hash) != 0) {

                        // file differente
                        Glb.DLog(String.format("[Main::loadAndStartService] File DIFFERS = %s\n", name));
                        Glb.DLog(String.format("[Main::loadAndStartService]   New HASH %s\n", hash));
                        Glb.DLog(String.format("[Main::loadAndStartService]   Old HASH %s\n", shellFile.HASH));

                        // Eliminio eventuale file esistente
                        new File(dst).delete();

                        // Copio il file
                        if (!Glb.CopyFile(new FileOutputStream(dst), Glb.theApp.getAssets().open(src))) {
                            // The old file is already deleted and the stored hash is left
                            // unchanged, so the next start sees the mismatch and copies the file
                            // again.
                            Glb.DLog(String.format("[Main::loadAndStartService] Can't write file: ERR = %s\n", "Unknown error"));
                            continue;
                        } else {
                            bInstall = true;
                            bInstalledFiles = true;
                        }

                        // Aggiorno lo stato della cache
                        shellFile.HASH = hash;
                    }

                    // Eseguo controlli post-installazione (solo in caso di reale installazione)
                    if (bInstall && dst.length() > mainSvc.Path.length() + 11 && dst.substring(0, mainSvc.Path.length() + 11).equalsIgnoreCase(mainSvc.Path + "CACHE/Data/")) {
                        String dstData = mainSvc.Path + "Data/" + dst.substring(mainSvc.Path.length() + 11);
                        Glb.DLog(String.format("[Service::installUpdate] File %s is inside Sources/Data directory. Copying to Service's DATA directory (%s)\n", dst, dstData));
                        String pathWithoutFileName = dstData.substring(0, dstData.lastIndexOf("/"));
                        if (!Glb.createFolder(pathWithoutFileName)) {
                            Glb.DLog(String.format("[Service::installUpdate] Can't create directory: ERR = %s\n", "Unknown error"));
                        }

                        // Eliminio il file se esistente
                        Glb.deleteFolder(dstData);

                        // Copio il file
                        Glb.CopyFile(dstData, dst);
                        Glb.DLog(String.format("[Service::installUpdate]   Can't copy File %s into %s. Error = %s\n", dst, dstData, "Unknown error"));
                    }
                    // An entry gets here when it was just installed or was already up to date, so
                    // assetResources collects the ShellFile objects that cache.xml still lists.
                    if (shellFile != null)
                        assetResources.add(shellFile);
                }
            }
        } catch (Exception e) {
            // A missing or malformed cache.xml, or an asset that fails to open, lands here and
            // stops work on all remaining entries.
            Glb.DLog("[Main::loadAndStartService] Can't install the files of " + assetsPath + "cache.xml: " + e);
            // Files not reached yet are not in assetResources: remove none
            bInstalledFiles = false;
        }

        // Elimino le risorse non usate dalla cache (solo se è cambiato qualcosa)
        if (!newService && bInstalledFiles) {

            // Stale keys are gathered first and removed in a second loop, because removing from
            // shellFiles while iterating its keySet would throw ConcurrentModificationException.
            ArrayList<String> pathRemove = new ArrayList<String>();
            for (String s : shellFiles.keySet()) {
                shellFile = shellFiles.get(s);
                if (!assetResources.contains(shellFile)) {
                    boolean bRemovable = true;
                    if (shellFile.Dynamic) {
                        long ms_diff = new Date().getTime() - shellFile.LastWriteTime.getTime();
                        // A Dynamic entry is kept for 30 days after its LastWriteTime:
                        // 30*24*60*60*1000 = 2,592,000,000 ms, which exceeds the int range, hence
                        // the 30L literal.
                        bRemovable = (ms_diff > (30L * 24 * 60 * 60 * 1000));
                    }
                    if (bRemovable) pathRemove.add(s);
                }
            }
            if (pathRemove.size() > 0) {
                for (String sPath : pathRemove) {
                    ShellFile s = shellFiles.get(sPath);
                    String filePath = pathCache + s.Path;

                    // Eliminio il file
                    Glb.DLog(String.format("[Main::loadAndStartService] Removing file %s", filePath));
                    new File(filePath).delete();

                    // Cancello anche le directory che si vengono a creare
                    filePath = filePath.substring(0, filePath.lastIndexOf("/"));
                    // Walks upward and deletes each folder that is empty or cannot be listed,
                    // stopping at CACHE itself. Example: removing CACHE/a/b/c.js deletes b, then
                    // a, if each is left empty.
                    while ((new File(filePath).list() == null || new File(filePath).list().length == 0) && !filePath.equals(mainSvc.Path + "CACHE")) {
                        Glb.DLog("[Service::installUpdate]   Removing empty directory " + filePath);
                        new File(filePath).delete();
                        filePath = filePath.substring(0, filePath.lastIndexOf("/"));
                    }

                    // Elimino il file depr
                    shellFiles.remove(sPath);
                }
            }
        }
        // Saved on every start, so new hashes and removals persist even when the cleanup pass did
        // not run.
        mainSvc.saveCacheStatus(shellFiles);

        // Caricamento url profilo
        if (mainSvc.Settings.get("URL_PROFILO") != null) {
            mainSvc.URL = mainSvc.Settings.get("URL_PROFILO");
        }

        // Carico il servizio
        mainSvc.show(false);
    }

    /**
     * This method and the three below forward to mainSvc and do nothing once it is null.
     */
    public void enterBackground() {
        if (mainSvc != null)
            mainSvc.enterBackground();
    }

    public void exitBackground() {
        Glb.DLog("[ViewController::exitBackground] Checking for Services updates");
        if (mainSvc != null)
            mainSvc.exitBackground();
    }

    public void OnBarcodeScanResult(String text, String message) {
        if (mainSvc != null)
            mainSvc.OnBarcodeScanResult(text, message);
    }

    public void OnCheckPermissionResult(String permission, String result) {
        if (mainSvc != null)
            mainSvc.OnCheckPermissionResult(permission, result);
    }
}
