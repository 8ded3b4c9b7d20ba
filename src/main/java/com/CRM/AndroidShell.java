/*
 * Bridges JavaScript calls to native workers, SQLite databases and pending script. Worker calls go
 * to the activity's WorkerManager, except SendMessageToMain, which goes to a WorkerService, so
 * each method works only when Glb.theApp has the type it casts to. OpenDatabase stores a
 * connection under a name, and every later database call looks that name up in the map.
 * ExecuteQuery turns JSON parameters into bind arguments, runs the statement and writes SELECT
 * results as JSON text into one shared buffer.
 */
package com.CRM;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidShell
{
	public static final String interfaceName = "AndroidShell";
	/**
	 * Connections keyed by the name given to OpenDatabase; a name that was never opened, or was
	 * already closed, yields null and the calling method throws.
	 */
	Hashtable<String, SQLiteDatabase> databases = new Hashtable<String, SQLiteDatabase>();
	/**
	 * Shared by every ExecuteQuery call, which clears it first, so one call's result is only valid
	 * until the next call starts.
	 */
	StringBuilder json = new StringBuilder(); 
	
	@JavascriptInterface
	public int StartWorker(String userData)
	{
		IDWebWorker worker;
		// A null worker is reported to JavaScript as 0, so 0 cannot be a real worker id.
		worker = ((AppActivity)Glb.theApp).wrkMan.StartWorker(userData);
		if (worker == null)
			return 0;
		else
			return worker.workerID;
	}
	
	@JavascriptInterface
	public boolean StopWorker(int id)
	{
		return ((AppActivity)Glb.theApp).wrkMan.StopWorker(id);
	}
	
	@JavascriptInterface
	public void SendMessageToWorker(int id, String text)
	{
		((AppActivity)Glb.theApp).wrkMan.SendMessageToWorker(id, text);
	}
	
	@JavascriptInterface
	public void SendMessageToMain(String text)
	{
		((WorkerService)Glb.theApp).SendJSMessageToMain(text);
	}
	
	@JavascriptInterface
	public String OpenDatabase(String name, String location, String password, int version) 
	{
		String path = Glb.getViewController().mainSvc.dbSQLiteDBPath(name);
		try
		{
			// Opening a name that is already open replaces its map entry and closes the earlier connection.
			SQLiteDatabase earlier = databases.put(name, SQLiteDatabase.openOrCreateDatabase(path, null));
			if (earlier != null)
				earlier.close();
			return path;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	@JavascriptInterface
	public void BeginTransaction(String databaseName)
	{
		databases.get(databaseName).beginTransaction();
	}
	
	@JavascriptInterface
	public void CommitTransaction(String databaseName)
	{
		// This only marks the transaction as successful; EndTransaction commits it, and without
		// this call EndTransaction rolls it back.
		databases.get(databaseName).setTransactionSuccessful();
	}
	
	@JavascriptInterface
	public void EndTransaction(String databaseName)
	{
		databases.get(databaseName).endTransaction();
	}
	
	@JavascriptInterface
	public String ExecuteQuery(String databaseName, String sql, String params) 
	{
		json.setLength(0);
		
		try
		{
			SQLiteDatabase db = databases.get(databaseName);
			
			Object[] arParams = null;
			
			if (params != null && !params.equals("{}"))
			{
				// Wrapping the text lets one parse accept either an array or an object literal.
				JSONObject wrapper = new JSONObject("{'params':" + params + "}");
				Object obj = wrapper.opt("params");
				if (obj instanceof JSONArray)
				{
					 JSONArray arr = (JSONArray)obj;
					 arParams = new Object[arr.length()];
					 for (int i = 0; i < arr.length(); ++i)
						 arParams[i] = arr.get(i);
				}
				else if (obj instanceof JSONObject)
				{
					 JSONObject o = (JSONObject)obj;
					 // An array-like object such as {"0":"a","1":5,"length":2} has o.length() of 3
					 // because the "length" key counts too, so the loop reads keys 0 and 1.
					 arParams = new Object[o.getInt("length")];
					 for (int i = 0; i < o.length() - 1; ++i)
						 arParams[i] = o.get(String.valueOf(i));
				}
			}
			
			// JSON null values are bound as SQL NULL
			if (arParams != null)
			{
				for (int i = 0; i < arParams.length; ++i)
				{
					if (arParams[i] == JSONObject.NULL)
						arParams[i] = null;
				}
			}
			final Object[] bindArgs = arParams;

		    String query = sql.trim();
			String cmd = query.substring(0, 6);
			
			if (cmd.compareToIgnoreCase("SELECT") == 0)
			{
				Cursor cursor;
				if (bindArgs == null)
					cursor = db.rawQuery(query, null);
				else
				{
					// Arguments are bound inside the factory so that non-string types keep their
					// SQL type; rawQuery's selection arguments would bind every value as text.
					cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory()
					{
						@Override
						public Cursor newCursor(SQLiteDatabase database, SQLiteCursorDriver driver, String editTable, SQLiteQuery sqlQuery)
						{
							for (int i = 0; i < bindArgs.length; ++i)
								bindParam(sqlQuery, i + 1, bindArgs[i]);
							return new SQLiteCursor(driver, editTable, sqlQuery);
						}
					}, query, null, null);
				}
				cursor.moveToFirst();
				// Output is one header row of column names followed by one array per row, for
				// example [["id","name"],[1,"a"]]; no rows gives just [].
				json.append('[');
				
				int rows = cursor.getCount();
				int cols = cursor.getColumnCount();
				for (int i = 0; i < rows; ++i) 
				{
					if (i == 0)
					{
						json.append('[');
						for (int col = 0; col < cols; ++col)
						{
							if (col > 0)
								json.append(',');
							json.append('"').append(cursor.getColumnName(col)).append('"');
						}
						json.append(']');
					}
					
					json.append(",[");
					
					for (int col = 0; col < cols; ++col)
					{
						if (col > 0)
							json.append(',');
						switch (cursor.getType(col))
						{
							case Cursor.FIELD_TYPE_NULL:
								json.append("null");
								break;
							case Cursor.FIELD_TYPE_INTEGER:
								json.append(cursor.getLong(col));
								break;
							case Cursor.FIELD_TYPE_FLOAT:
								json.append(cursor.getDouble(col));
								break;
							case Cursor.FIELD_TYPE_STRING:
								json.append('\"');
								String strCol = cursor.getString(col);

								int iStart = 0;
								for (int j = 0; j < strCol.length(); ++j)
								{
									char c = strCol.charAt(j);

									if (Character.isISOControl(c) || c == '\"' || c == '\\')
									{
										if (iStart < j)
											json.append(strCol.substring(iStart, j));

										iStart = j + 1;

										if (Character.isISOControl(c))
											json.append("\\u").append(String.format("%04x", (int)c));
										else
											json.append('\\').append(c);
									}
								}

								if (iStart == 0)
									json.append(strCol);
								else
									json.append(strCol.substring(iStart));

								json.append('\"');
								break;
							case Cursor.FIELD_TYPE_BLOB:
								// JSON holds no bytes: a blob is given as its Base64 text
								json.append('"').append(Base64.encodeToString(cursor.getBlob(col), Base64.NO_WRAP)).append('"');
								break;
						}
					}
					
					json.append(']');
					cursor.moveToNext();
				}
				json.append(']');
				cursor.close();
			}
			else if (bindArgs != null)
				db.execSQL(query, bindArgs);
			else
				db.execSQL(query);
		}
		catch (Exception e)
		{
			// On failure the result is the quoted error text, and a successful non-SELECT
			// statement returns an empty string.
			json.append(JSONObject.quote(e.getLocalizedMessage())); 
		}
		return json.toString();
	}
	
	private static void bindParam(SQLiteProgram program, int index, Object value)
	{
		if (value == null)
			program.bindNull(index);
		else if (value instanceof Boolean)
			program.bindLong(index, (Boolean)value ? 1 : 0);
		else if (value instanceof Double || value instanceof Float)
			program.bindDouble(index, ((Number)value).doubleValue());
		else if (value instanceof Number)
			program.bindLong(index, ((Number)value).longValue());
		else
			program.bindString(index, value.toString());
	}
	
	@JavascriptInterface
	public void CloseDatabase(String databaseName) 
	{
		databases.remove(databaseName).close();
	}
	
	@JavascriptInterface
	public int RowsAffected(String databaseName) 
	{
		SQLiteDatabase db = databases.get(databaseName);
		// changes() counts rows modified by the most recent INSERT, UPDATE or DELETE on this
		// connection only.
		Cursor cursor = db.rawQuery("SELECT changes()", null);
		cursor.moveToFirst();
		int cnt = cursor.getInt(0);
		cursor.close();
		return cnt;
	}
	
	@JavascriptInterface
	public String PendingJS()
	{
		return Glb.getViewController().mainSvc.WebUI.GetPendingJS();
	}
}
