package com.CRM;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Starts and stops the page's workers. Each worker runs in one of the worker service classes,
 * each of which the manifest puts in a process of its own; a class serves one worker at a time.
 */
public class WorkerManager
{
	private ArrayList<Class> FreeServices = new ArrayList<Class>();
	private HashMap<Integer, IDWebWorker> Workers = new HashMap<Integer, IDWebWorker>();
	private int LastID = 0;

	public WorkerManager()
	{
		FreeServices.add(WorkerService.class);
	}

	// The new worker, or null when no service class is free or binding fails
	public IDWebWorker StartWorker(String scriptURL)
	{
		if (FreeServices.isEmpty())
		{
			Glb.DLog("[WorkerManager::StartWorker] No free worker service");
			return null;
		}
		Class cls = FreeServices.remove(0);
		try
		{
			IDWebWorker worker = new IDWebWorker((AppActivity)Glb.theApp, ++LastID, cls, scriptURL);
			Workers.put(worker.workerID, worker);
			return worker;
		}
		catch (Exception e)
		{
			Glb.DLog("[WorkerManager::StartWorker] Can't start worker: " + e.getLocalizedMessage());
			FreeServices.add(cls);
			return null;
		}
	}

	public boolean StopWorker(int id)
	{
		IDWebWorker worker = Workers.remove(id);
		if (worker == null)
			return false;
		FreeServices.add(worker.StopService(true));
		return true;
	}

	public void SendMessageToWorker(int id, String text)
	{
		IDWebWorker worker = Workers.get(id);
		if (worker != null)
			worker.SendMessageToService(text);
	}

	public void Terminate()
	{
		for (Integer id : new ArrayList<Integer>(Workers.keySet()))
			StopWorker(id);
	}
}
