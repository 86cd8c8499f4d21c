/*
 * Runs one HTTP request on an AsyncTask background thread and hands the outcome to a
 * ResultCallback on the main thread. The input Bundle supplies the purpose id, URL, user agent
 * text, a post flag and a form key name. A sign-in request with the flag set becomes a form POST
 * whose single field holds that text, encrypted with DesCipher and Base64-encoded. Every other
 * request is a GET that sends the text as the User-Agent header. A 200 body comes back in a Bundle
 * under RESULT; any failure yields null.
 */
package uk.co.galsatra.dialer;

import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class HttpRequestTask extends AsyncTask<Bundle, Integer, Bundle> {
	/**
	 * Must be assigned before execute, because onPostExecute calls it unconditionally, including
	 * with a null Bundle on failure.
	 */
	ResultCallback listener;
	private int purposeId=0;
	private String url="";
	private String userAgent="";
	private  int postFlag=0;
	private String postKeyName="adata";
	
	
	
	@Override
	protected final void onPreExecute(){
		
	}
	@Override
	protected final Bundle doInBackground(Bundle... bDatas) {
		return doSimplePostRequest(bDatas);
	}
	
	@Override
	protected final void onPostExecute(Bundle result) {
		super.onPostExecute(result);
		listener.onResult(result);
		
	}
	
	
	/**
	 * Only the first Bundle is read. The fields are overwritten from it, so a missing int key
	 * gives 0 and a missing string key gives null, which also replaces the adata default for
	 * PostKeyName.
	 */
	private Bundle doSimplePostRequest(Bundle... bDatas){
		boolean exceptionFlag=false;
		HttpResponse response=null;
		String result="";
		Bundle resultData;
		Bundle newBundle = bDatas[0];
		resultData=null;
		
		purposeId=newBundle.getInt("RequestPurposeId");
		url=newBundle.getString("RequestUrl");
		userAgent=newBundle.getString("HttpAgentHeader");
		postFlag=newBundle.getInt("PostGet");
		postKeyName=newBundle.getString("PostKeyName");
		

	    HttpParams httpParams = new BasicHttpParams();
	    HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
	    
	    // Gives up after 3 seconds trying to connect, or after 8 seconds without data while
	    // reading.
	    HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
	    HttpConnectionParams.setSoTimeout(httpParams, 8000); 
	    DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		
	    
	    if( postFlag!=0 && MainActivity.PURPOSE_SIGN_IN == purposeId)// post only when PostGet is set and the purpose is the sign-in
	    {
		   HttpPost httppost=null;
		   exceptionFlag=false;
		   // An unparsable URL ends the task at once with a null result.
		   try {
			 httppost = new HttpPost(url);
		   } catch (IllegalArgumentException e) {
				e.printStackTrace();
				httppost=null;
				exceptionFlag=true;
				return resultData;
			}
		 
		   httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		   
		   
		   
		   // Both buffers taken with obtain are returned with recycle once this branch finishes,
		   // whether or not encryption or the request succeeded.
		   PacketBuffer input = PacketBuffer.obtain();
		   input.setData(userAgent.getBytes());// encrypt the agent header
			
		   DesCipher cipher = new DesCipher();	     
		   PacketBuffer output = PacketBuffer.obtain();  
		   
		   // If encryption fails, no request is sent and the flag marks the task as failed, so the
		   // callback gets null.
		   if( cipher.encryptBytes(input, output))
		   {
				// Encode posted data to Base64
				String encEncoded = Base64.encodeToString(output.data,0,output.length,Base64.DEFAULT);
			   
				// Base64.DEFAULT output may contain line breaks, and UrlEncodedFormEntity
				// percent-encodes them along with plus and slash characters, so the server gets
				// the exact Base64 text after form decoding.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair(postKeyName, encEncoded));
				
			
				   try {
					// A failure building the entity sets the flag, so even if the POST below
					// succeeds, its response is ignored and the result is null.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					exceptionFlag=true;
				}
			
				  try {
					   // A network or protocol error leaves response null and sets the flag, so
					   // the status check below is skipped.
					   response =httpClient.execute(httppost);
					    
				    } catch (ClientProtocolException e) {
					 e.printStackTrace(); 
					 httppost=null;
					 resultData=null;
					 exceptionFlag=true;
				    } catch (IOException e) {
				     e.printStackTrace();
					 httppost=null;
					 resultData=null;
					 exceptionFlag=true;
				    }
			}
			   else
			   {
				   exceptionFlag=true;
			   }
				input.recycle();
				output.recycle();
	    }
	    else // get
	    {
	    	
	    	HttpGet httpget=null;
	    	 try {
	    		// The GET branch ends the task with null in the same way when the URL cannot be
	    		// parsed.
	    		httpget = new HttpGet(url);
	    		exceptionFlag=false;
			   } catch (IllegalArgumentException e) {
					e.printStackTrace();
					httpget=null;
					exceptionFlag=true;
					return resultData;
				}
	    	 
	    	
	    	// Here the user agent text goes out unencrypted, as the User-Agent header value.
	    	httpget.setHeader("User-Agent",userAgent);
			   
	    try{

	   
	    response = httpClient.execute(httpget);
	    }catch (ClientProtocolException e) {
	    	 e.printStackTrace(); 
			 httpget=null;
			 resultData=null;
			 exceptionFlag=true;
		    } catch (IOException e) {
		     e.printStackTrace();
			 httpget=null;
			 resultData=null;
			 exceptionFlag=true;
		    }
	    
    	  }
	    
	    // Whenever the flag is still false, response is non-null, so getStatusLine is never called
	    // on null.
	    if(exceptionFlag==false)
	    {
		try {
			StatusLine status = response.getStatusLine();

			// Only status 200 counts as success. Any other status closes the body stream so the
			// connection is released, and the result is null.
			if (status != null && status.getStatusCode() == HttpStatus.SC_OK) 
			{
			
			 
				result = readResponseBody(response);
				// readResponseBody returns null on a read error, which fails the whole task; an
				// empty body still succeeds with RESULT set to an empty string.
				exceptionFlag = (result == null);
			
			}
			else
			{
				response.getEntity().getContent().close();
				result=null;
				exceptionFlag=true;
			}
				
		}catch (ClientProtocolException e) {
			 
			exceptionFlag=true;
			result="";
		}catch (IOException e) {
			 
			result="";
			exceptionFlag=true;
		}

	    
	   
	    
	    if(exceptionFlag==false)
	    {
		    // The purpose id and URL are echoed back so the callback can tell which request this
		    // body answers.
		    Bundle newBundle2 = new Bundle ();
	    	newBundle2.putInt("RequestPurposeId", purposeId);
	    	newBundle2.putString("RequestUrl",url);	
	    	newBundle2.putString("RESULT", result);
	    	
	    	return newBundle2;			    	
	    }
	    }
	    
				
		// resultData is only ever assigned null, so every failure path returns null to
		// onPostExecute.
		return resultData;
		
	}
	
	
	 /**
	  * Reads the whole entity as text in the charset named in its Content-Type, or in ISO-8859-1
	  * when none is given. An entity with no content stream yields an empty string, and a declared
	  * length above Integer.MAX_VALUE throws IllegalArgumentException.
	  */
	 private final static String readEntityContent(final HttpEntity entity) throws IOException {
	        if (entity == null) {
	            throw new IllegalArgumentException("HTTP entity may not be null");
	        }
	        final InputStream instream = entity.getContent();
	        if (instream == null) {
	            return "";
	        }
	        if (entity.getContentLength() > Integer.MAX_VALUE) {
	            throw new IllegalArgumentException("Too large response to be buffered");
	        }
	        
	        String charset = null;
	        if (entity == null) {
	            throw new IllegalArgumentException("HTTP entity may not be null");
	        }
	        if (entity.getContentType() != null) {
	            HeaderElement values[] = entity.getContentType().getElements();
	            // Only the first Content-Type element is checked for a charset parameter.
	            if (values.length > 0) {
	                NameValuePair param = values[0].getParameterByName("charset");
	                if (param != null) {
	                    charset = param.getValue();
	                }
	            }
	        }
	        if (charset == null) {
	            charset = "ISO-8859-1";
	        }
	       final  Reader reader = new InputStreamReader(instream, charset);
	       final StringBuilder buffer = new StringBuilder();
	      
	        try {
	            // Copies in 1024-character chunks until read returns -1. The reader, and with it
	            // the content stream, is closed even when reading throws.
	            char[] tmp = new char[1024];
	            int l;
	            while ((l = reader.read(tmp)) != -1) {
	                buffer.append(tmp, 0, l);
	            }
	        } finally {
	            reader.close();
	        }
	        return buffer.toString();
	    }
	
	/**
	 * Returns the body text, or null when reading fails. After an IOException the rest of the
	 * entity is consumed so the connection can be reused, and a ParseException is only logged.
	 */
	private static String readResponseBody(HttpResponse response) {
        String result = null;
        HttpEntity entity = null;
        try {
            entity = response.getEntity();
            result = readEntityContent(entity);
        } catch (ParseException e) {
        	 e.printStackTrace();                    
        } catch (IOException e) {
            if (null != entity) {
                try {
                    entity.consumeContent();
                } catch (IOException e1){}
            }            
        }
        return result;
    }
	

	}
