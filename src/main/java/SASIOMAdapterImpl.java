/*
 * Runs SAS code on a remote workspace server instead of a local process. It takes a connection
 * from WSCacheManager, using the settings from SASOOBAdapterImpl.getAdapterProperties, and submits
 * the code. It then copies the log text, the listing text and the contents of the _WEBOUT and
 * _WEBMETA filerefs into local temp files and returns them as streams. The connection goes back
 * through closeConnection on success and before any exception is rethrown.
 */
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.WSCacheManager;
import com.ralnoro.iom.SAS.IBinaryStream;
import com.ralnoro.iom.SAS.IFileService;
import com.ralnoro.iom.SAS.IFileref;
import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SAS.StreamOpenMode;
import com.ralnoro.iom.SASIOMDefs.OctetSeqHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

public class SASIOMAdapterImpl {
	/**
	 * Returns exactly four streams in this order: log, listing, _WEBMETA contents, _WEBOUT
	 * contents.
	 */
	public static Vector runSASCode(BulkEmailServerRemoteStream code_stream) throws Exception {
		IWorkspace ws=null;
		try {
			Vector payload=new Vector();
			File temp=BulkEmailUtils.getTempDir();
			Properties p=SASOOBAdapterImpl.getAdapterProperties("");
			
			BulkEmailServerStreamAdapter adapter=new BulkEmailServerStreamAdapter(code_stream);
	
			String sascode=BulkEmailUtils.getStreamString(adapter, "UTF-8");
			
			// There are always two output files, however many placeholders the code holds. All
			// four files start empty, so a fileref that cannot be read still yields an empty
			// stream.
			File[] ofiles=new File[2];
					
			ofiles[0]=File.createTempFile("bes_sas_"+(System.currentTimeMillis()),".tmp",temp);
			FileOutputStream empty_stream=new FileOutputStream(ofiles[0]);
			empty_stream.close();
			ofiles[0].deleteOnExit();
			
			ofiles[1]=File.createTempFile("bes_sas_"+(System.currentTimeMillis()),".tmp",temp);
			empty_stream=new FileOutputStream(ofiles[1]);
			empty_stream.close();
			ofiles[1].deleteOnExit();
			
			File logfile=File.createTempFile("bes_sas_"+(System.currentTimeMillis()),".log",temp);
			empty_stream=new FileOutputStream(logfile);
			empty_stream.close();
			logfile.deleteOnExit();
			
			File printfile=File.createTempFile("bes_sas_"+(System.currentTimeMillis()),".lst",temp);
			empty_stream=new FileOutputStream(printfile);
			empty_stream.close();
			printfile.deleteOnExit();
			
			// On the workspace server the stream placeholders become TEMP filerefs
			String rs="\"\\$\\$STREAM1\\$\\$\"";
			
			// Only the quoted forms, quotes included, are replaced by the bare word TEMP; for
			// example, filename x "$$STREAM1$$"; becomes filename x TEMP;. Other placeholders stay
			// as written.
			sascode=sascode.replaceAll(rs,"TEMP");
			rs="\"\\$\\$STREAM2\\$\\$\"";
			sascode=sascode.replaceAll(rs,"TEMP");
			
			Properties server_props=new Properties();
			// Missing settings fall back to host localhost, port 8591, protocol bridge and an
			// empty user name.
			server_props.put("host",p.getProperty("WorkspaceHost","localhost"));
			server_props.put("port",p.getProperty("WorkspacePort","8591"));
			server_props.put("protocol",p.getProperty("WorkspaceProtocol","bridge"));
			server_props.put("userName",p.getProperty("WorkspaceUser",""));
			server_props.put("password",p.getProperty("WorkspacePassword","PASSWORD_PLACEHOLDER"));
			
			ws=WSCacheManager.getConnection(server_props);
			ILanguageService langService=ws.LanguageService();
			langService.Submit(sascode);
			
			OutputStreamWriter w=new OutputStreamWriter(new FileOutputStream(logfile),"UTF-8");
			PrintWriter out=new PrintWriter(w);
			try {
				// FlushLog is called with a limit of 32767 until it returns null or an empty
				// string. A failure while flushing is only printed, so whatever was written so far
				// is still returned.
				String dat=langService.FlushLog(32767);
				while (dat != null && dat.length() > 0) {
					out.write(dat);
					dat=langService.FlushLog(32767);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			w.close();
			out.close();
			
			w=new OutputStreamWriter(new FileOutputStream(printfile),"UTF-8");
			out=new PrintWriter(w);
			try {
				// The listing is drained the same way as the log, into the print file.
				String dat=langService.FlushList(32767);
				while (dat != null && dat.length() > 0) {
					out.write(dat);
					dat=langService.FlushList(32767);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			w.close();
			out.close();
			
			IFileService fileService = ws.FileService();
			IFileref fileRef = null;
			FileOutputStream outStream = null;
			OctetSeqHolder data = null;
			IBinaryStream ibstream = null;
			
			 
			try {
				
				// _WEBOUT is read in 4096-byte chunks into ofiles[1] until Read yields null or an
				// empty array. If anything fails, the trace is printed and the file keeps whatever
				// was written.
				fileRef = fileService.UseFileref("_WEBOUT");
				
				ibstream = fileRef.OpenBinaryStream(StreamOpenMode.StreamOpenModeForReading);
									
				data = new OctetSeqHolder();
				
				ibstream.Read(4096, data);
				
				outStream = new FileOutputStream(ofiles[1]);
				
				while ((data.value != null) && (data.value.length != 0)) {
																			
					outStream.write(data.value);
					
					ibstream.Read(4096, data);
																		
				}
				
				ibstream.Close();
				ibstream = null;
						
				outStream.close();
				outStream = null;
										
			}
			
			catch (Exception ex) {
				
				ex.printStackTrace();
				
			}
			
			finally {
				// After a normal close both variables are already null, so closeQuietly closes
				// only what an exception left open.
				closeQuietly(ibstream, outStream);
				ibstream = null;
				outStream = null;
			}
			
			 
			 
			 try {
				 
				 // _WEBMETA is copied into ofiles[0] with the same chunked loop.
				 fileRef = fileService.UseFileref("_WEBMETA");
					
					ibstream = fileRef.OpenBinaryStream(StreamOpenMode.StreamOpenModeForReading);
										
					data = new OctetSeqHolder();
					
					ibstream.Read(4096, data);
					
					outStream = new FileOutputStream(ofiles[0]);
					
					while ((data.value != null) && (data.value.length != 0)) {
																				
						outStream.write(data.value);
						
						ibstream.Read(4096, data);
																			
					}
					
					ibstream.Close();
					ibstream = null;
							
					outStream.close();
					outStream = null;
			 
			 
			
			}
			
			catch (Exception ex) {
				
				ex.printStackTrace();
				
			}
			
			finally {
				closeQuietly(ibstream, outStream);
				ibstream = null;
				outStream = null;
			}
			
			 // The connection goes back before the payload is built, and the payload reads only
			 // local files.
			 WSCacheManager.closeConnection(ws);
			
			payload.add(new BulkEmailServerRemoteStreamImpl(new FileInputStream(logfile)));
			payload.add(new BulkEmailServerRemoteStreamImpl(new FileInputStream(printfile)));
			
			payload.add(new BulkEmailServerRemoteStreamImpl(new FileInputStream(ofiles[0])));
			payload.add(new BulkEmailServerRemoteStreamImpl(new FileInputStream(ofiles[1])));

			return payload;
		} catch (Exception ex) {
			// ws is still null if the failure came before getConnection, so there is nothing to
			// return to the cache.
			if(ws!=null) WSCacheManager.closeConnection(ws);
			throw ex;
		}
	}

	/**
	 * Closes each non-null resource on its own and swallows exceptions, so a failed close of one
	 * still lets the other close.
	 */
	private static void closeQuietly(IBinaryStream ibstream, FileOutputStream outStream) {
		if (ibstream != null) {
			try { ibstream.Close(); } catch (Exception e) { }
		}
		if (outStream != null) {
			try { outStream.close(); } catch (Exception e) { }
		}
	}

}
