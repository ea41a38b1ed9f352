/*
 * Stores report messages as Java-serialized files on external storage, with one directory for each
 * queue name and priority, so they can be reloaded later. The public methods turn a boolean into
 * the high or low directory, create that directory when needed, and pass it to private save,
 * delete and load helpers. Saving skips five message types and assigns a cache id only once; that
 * id becomes the file name. Loading restores the id from the file name, so a later clearMessage
 * deletes the same file. Reading allows only classes whose names pass a prefix check, and it
 * deletes any file that fails to load or does not hold a ReportMessage.
 */
package org.zaldetia.alertclient.android.server;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Vector;

import org.zaldetia.alertclient.android.message.AmberSyncMessage;
import org.zaldetia.alertclient.android.message.InitialisationMessage;
import org.zaldetia.alertclient.android.message.OptionsLoadMessage;
import org.zaldetia.alertclient.android.message.ReportMessage;
import org.zaldetia.alertclient.android.message.ServerCheckMessage;
import org.zaldetia.alertclient.android.message.TestMessage;
import org.zaldetia.alertclient.android.misc.GeneralUtils;

public class MessageCache 
{
	public enum Priority 
	{ 
		High ("hi"), 
		Low ("lo"); 
		
		/**
		 * Name of the subdirectory placed under a queue's directory, for example "hi" for High.
		 */
		String dir;
		
		private Priority(String dir)
		{
			this.dir = dir;
		}
	}
	
	private static String getCachePath()
	{
		// Every queue lives under this root, so queue "alerts" at High priority maps to <external
		// storage>/alertClient/q/alerts/hi.
		return Environment.getExternalStorageDirectory().getPath() + "/alertClient/q";
	}

	private static File getQueueCacheDir(String queue, Priority priority)
	{
		String sPath = getCachePath() + "/" + queue + "/" + priority.dir;
		
		File cacheDir = new File(sPath);
		// The directory is created when first needed, so any public call may build the whole
		// directory tree.
		if(!cacheDir.exists())
			cacheDir.mkdirs();
		
		return cacheDir;
	}
	
	/**
	 * Because instanceof also matches subclasses of the five excluded types, those subclasses are
	 * not cached either; every other ReportMessage is cached.
	 */
	private static boolean isCacheableMessage(ReportMessage messageIn)
	{
		if(messageIn instanceof TestMessage)
			return false;
		
		if(messageIn instanceof ServerCheckMessage)
			return false;
		
		if(messageIn instanceof AmberSyncMessage)
			return false;
		
		if(messageIn instanceof OptionsLoadMessage)
			return false;
		
		if(messageIn instanceof InitialisationMessage)
			return false;
		
		return true;
	}

	private static void saveMessage(ReportMessage messageIn, File cacheDir)
	{
		if(!isCacheableMessage(messageIn))
			return;
		
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		
		try
		{
			// The id is set only on the first save, so caching a retried message again overwrites
			// its existing file instead of adding a second one; the id has the form <millis>-<8
			// random chars>-<SimpleClassName>.
			if(messageIn.getCacheId() == null)
			{
				String sCacheId = String.format("%d-%s-%s", System.currentTimeMillis(), GeneralUtils.getRandomString(8), messageIn.getClass().getSimpleName());
				messageIn.setCacheId(sCacheId);
			}
			
			File fileOut = new File(cacheDir, messageIn.getCacheId());
			fos = new FileOutputStream(fileOut);
			out = new ObjectOutputStream(fos);
			out.writeObject(messageIn);
		}
		catch(Exception e)
		{
			// The error is only printed, so the caller cannot tell that the message was left
			// uncached.
			e.printStackTrace();
		}
		finally
		{
			if(out != null)
				try { out.close(); } catch (Exception e) { }

			if(fos != null)
				try { fos.close(); } catch (Exception e) { }
		}
	}
	
	private static void deleteMessage(ReportMessage messageIn, File cacheDir)
	{
		try
		{
			// A message that was never saved or loaded has no cache id and so has no file to
			// remove.
			if(messageIn.getCacheId() == null)
				return;
	
			File fileOut = new File(cacheDir, messageIn.getCacheId());
			if(fileOut.exists())
			{
				fileOut.delete();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private static Vector<ReportMessage> loadMessages(File cacheDir)
	{
		Vector<ReportMessage>  vMessagesOut = new Vector<ReportMessage>();
		File[] aFiles = cacheDir.listFiles();
		
		// listFiles returns null when the directory cannot be read, and that case gives back an
		// empty vector just as an empty directory does.
		if(aFiles == null || aFiles.length == 0)
			return vMessagesOut;
	
		for(File file: aFiles)
		{
			// Files that fail to load come back as null and have already been deleted, so they are
			// skipped here.
			ReportMessage message = loadMessage(file);
			if(message != null)
				vMessagesOut.add(message);
		}
		
		return vMessagesOut;
	}

	private static ReportMessage loadMessage(File file)
	{
		FileInputStream fis = null;
		ObjectInputStream in = null;
		
		try
		{
			fis = new FileInputStream(file);
			in = new ObjectInputStream(fis)
			{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					if(!isAllowedClass(desc.getName()))
						throw new InvalidClassException(desc.getName(), "Unexpected class in cached message");
					return super.resolveClass(desc);
				}
			};
			Object o = in.readObject();
			if(o != null && o instanceof ReportMessage)
			{
				ReportMessage message = (ReportMessage)o;
				// The file name becomes the cache id again, so clearMessage and a later save both
				// point at this same file.
				message.setCacheId(file.getName());
				
				return message;
			}
			else
				file.delete();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// A bad file, including one that names a rejected class, is deleted so that it does
			// not fail again on every load.
			file.delete();
		}
		finally
		{
			if(in != null)
				try { in.close(); } catch (Exception e) { }

			if(fis != null)
				try { fis.close(); } catch (Exception e) { }
		}
		
		return null;
	}
	
	private static boolean isAllowedClass(String name)
	{
		String n = name;
		// Array descriptors such as "[[Ljava.lang.String;" have their leading brackets removed,
		// which leaves the element type.
		while(n.startsWith("["))
			n = n.substring(1);
		// Once the brackets are gone, a single character is a primitive type code, for example "I"
		// from "[I".
		if(n.length() == 1)
			return true;
		// An object element type written as "Lpkg.Cls;" is unwrapped, so "[Ljava.lang.String;"
		// becomes "java.lang.String" and is allowed.
		if(n.startsWith("L") && n.endsWith(";"))
			n = n.substring(1, n.length() - 1);
		// Reflection classes are refused even though their names also start with "java.lang.".
		if(n.startsWith("java.lang.reflect."))
			return false;
		return n.startsWith("org.zaldetia.alertclient.") || n.startsWith("java.lang.") || n.startsWith("java.util.");
	}
	
	/**
	 * true reads the "hi" directory and false reads "lo"; the order of the returned messages
	 * follows listFiles, and File does not guarantee that order.
	 */
	public static Vector<ReportMessage> loadMessages(String queueName, boolean bHighPriority)
	{
		return loadMessages(getQueueCacheDir(queueName, bHighPriority ? Priority.High : Priority.Low));
	}
	
	public static void cacheMessage(ReportMessage messageIn, String queue, boolean bHighPriority)
	{
		saveMessage(messageIn, getQueueCacheDir(queue, bHighPriority ? Priority.High : Priority.Low));
	}
	
	public static void clearMessage(ReportMessage messageIn, String queue, boolean bHighPriority)
	{
		deleteMessage(messageIn, getQueueCacheDir(queue, bHighPriority ? Priority.High : Priority.Low));
	}
}
