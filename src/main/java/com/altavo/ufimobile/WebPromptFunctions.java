/*
 * Builds a SOAP insert_query request, posts it over HTTP and parses the XML reply into prompt
 * entries. buildSoapRequest reads the client, order and eight app fields from the uFollowit
 * preferences. It adds the caller number, IMEI, location, the event's web-service name and the
 * language, and returns the whole envelope as one string. postSoap sends such a string, strips a
 * fixed response wrapper and turns &lt; and &gt; back into angle brackets. parsePrompts reads that
 * kind of text into a map of PromptEntry and, while doing so, sets static fields on WebPrompt.
 */
package com.altavo.ufimobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WebPromptFunctions {
	private static String logTag = "ufimobile-WebPromptFunctions";
	
	static Context context;
	/**
	 * Holds one prompt read by parsePrompts: its name, its display text and its mask; under key 0
	 * it instead carries the procedure name in prompt, with the other two fields empty.
	 */
	static class PromptEntry{
		String prompt; 
		String promptText;
		String promptMask;
		PromptEntry(String prompt, String promptText, String promptMask ){
			this.prompt = prompt;
			this.promptText = promptText;
			this.promptMask = promptMask;
		}
		
		public String getPrompt(){
			return prompt;
		}
	}
	/**
	 * Needs ufimobile.context to be set, since its preferences are read even after it is logged as
	 * null. eventIndex must be a valid index into both AppState.eventNames and
	 * AppState.eventWsNames.
	 */
	public static String buildSoapRequest(String serviceUrl, int eventIndex){
		String request ="";
		
		if(ufimobile.context ==null) Log.d(logTag, "ufimobile context is null");
		if(AppState.context ==null) Log.d(logTag, "conduit context is null");
		if(context ==null) Log.d(logTag, "context is null");
		
		
		String imei = "";
		String latitude = "";
		String longitude = "";
		// If the IMEI lookup throws a NullPointerException, DeviceIMEI is sent empty.
		try{
			imei = AppState.getDeviceImei();
		}catch(NullPointerException e){
			Log.e(logTag, "failed to get imei  ");
		}
		Log.d(logTag, "EventName " + AppState.eventNames[eventIndex]);
		// Any failure while getting a location, a null one included, leaves Lat and Long empty.
		try{
			Location loc = AppState.getBestLocation();
			latitude = Double.toString(loc.getLatitude());
			longitude = Double.toString(loc.getLongitude());
		}catch(Exception e){}
		SharedPreferences sharedPref = ufimobile.context.getSharedPreferences("uFollowit",Context.MODE_PRIVATE);
		// A stored phone_number preference wins; the device number is used only as the default
		// when none is stored.
		String _phone_number = sharedPref.getString("phone_number", AppState.getPhoneNumber());
		
		// stored values are escaped so they cannot break the SOAP markup
		request += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		request += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";
		request += "<soap:Body>"; 
		request += "<insert_query xmlns=\"http://www.fieldtrack.example/ws/\">";
		
		
		request += "<ClientId>";
		// htmlEncode turns a value such as A&B<1 into A&amp;B&lt;1, so the element text stays
		// well-formed.
		request += TextUtils.htmlEncode(sharedPref.getString("client_id",""));
		request += "</ClientId>";
		
		// order id
		request += "<OrderId>";
		// OrderId and AppField1Data both come from appfield1, but OrderId falls back to unknown
		// while AppField1Data falls back to an empty string.
		request += TextUtils.htmlEncode(sharedPref.getString("appfield1","unknown"));
		request += "</OrderId>";
		
		request +="<CallerId>";
		request +=TextUtils.htmlEncode(_phone_number);
		request +="</CallerId>";
		request +="<DeviceIMEI>";
		request +=imei;
		request +="</DeviceIMEI>";
		request += "<Lat>";
		request += latitude;
		request += "</Lat>";
		request += "<Long>";
		request += longitude;
		request += "</Long>";
		request += "<Event>";
		request += AppState.eventWsNames[eventIndex];
		request += "</Event>";
		request += "<Language>";
		// Language is the device default locale's language code, for example en.
		request += Locale.getDefault().getLanguage();
		request += "</Language>";
		
		// appfield1data
		request += "<AppField1Data>";
		request += TextUtils.htmlEncode(sharedPref.getString("appfield1",""));
		request += "</AppField1Data>";
		
		// appfield2data
		request += "<AppField2Data>";
		request += TextUtils.htmlEncode(sharedPref.getString("appfield2","")); 
		request += "</AppField2Data>";
		

		// appfield3data
		request += "<AppField3Data>";
		request += TextUtils.htmlEncode(sharedPref.getString("appfield3","")); 
		request += "</AppField3Data>";
				
		// appfield4data
		request += "<AppField4Data>";
		request += TextUtils.htmlEncode(sharedPref.getString("appfield4","")); 
		request += "</AppField4Data>";
		
		// appfield5data
		request += "<AppField5Data>";
		request += TextUtils.htmlEncode(sharedPref.getString("appfield5","")); 
		request += "</AppField5Data>";

		// appfield6data
		request += "<AppField6Data>";
		request += TextUtils.htmlEncode(sharedPref.getString("appfield6","")); 
		request += "</AppField6Data>";
		
		// appfield7data
		request += "<AppField7Data>";
		request += TextUtils.htmlEncode(sharedPref.getString("appfield7","")); 
		request += "</AppField7Data>";
		
		// appfield8data
		request += "<AppField8Data>";
		request += TextUtils.htmlEncode(sharedPref.getString("appfield8","")); 
		request += "</AppField8Data>";

		
		request += "</insert_query>";
		request += "</soap:Body>";
		request += "</soap:Envelope>";
		

		return request;
		
	}
	
	   
    /**
     * Returns the unwrapped reply text on HTTP 200, and an empty string on any other status or any
     * exception, so an empty result can mean either a failure or an empty reply.
     */
    public static String postSoap(String serviceUrl, String soapXml) {
    	 BasicHttpContext localContext = new BasicHttpContext();
        
    	HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(serviceUrl);
        HttpResponse httpResponse;
        String ret="";
        
        httpPost.setHeader("Content-Type", "text/xml; charset:UTF-8");
        httpPost.setHeader("SOAPAction", "insert_query");
        try {
            httpPost.setEntity(new StringEntity(soapXml, "UTF-8"));
           
            httpResponse = httpClient.execute(httpPost, localContext);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                InputStream in = httpResponse.getEntity().getContent();
                    
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder str = new StringBuilder();
                String line = null;
                // readLine drops line breaks, so a multi-line body is joined into one line before
                // the single-line wrapper strings below are matched against it.
                while((line = reader.readLine()) != null){
                    str.append(line);
                }
                in.close();
                Log.e(logTag, str.toString());
            	ret = str.toString();
            	// remove the SOAP response wrapper and unescape the returned xml
            	ret=ret.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"><SOAP-ENV:Body><ns1:insert_queryResponse xmlns:ns1=\"http://www.fieldtrack.example/ws/\"><return xsi:type=\"xsd:string\">", "");
            	// The prefix and suffix are removed only on an exact character match; a different
            	// namespace, quoting or spacing leaves the wrapper in the returned text.
            	ret=ret.replace("</return></ns1:insert_queryResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>", "");
            	// Only &lt; and &gt; are turned back into markup; other entities such as &amp;
            	// remain encoded.
            	ret=ret.replace("&lt;","<");
            	// For example, &lt;Prompt&gt;Name&lt;/Prompt&gt; becomes <Prompt>Name</Prompt>
            	// after these two replacements.
            	ret=ret.replace("&gt;",">");
            	Log.e(logTag, ret);
            	return ret;
            }
            else{
           	 	
           	 // A non-200 body is only written to the log; the method still returns an empty
           	 // string.
           	 ByteArrayOutputStream bout = new ByteArrayOutputStream();
              
                httpResponse.getEntity().writeTo(bout);
            	 Log.e(logTag, bout.toString());
            	 ret = "";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            ret = "";
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            ret = "";
        } catch (IOException e) {
            e.printStackTrace();
            ret = "";
        }catch (Exception e) {
            Log.e(logTag, "Exception " + e.toString());
            e.printStackTrace();
            ret = "";
        }
        
        return ret;
    }
	
	
	/**
	 * Returns a map from position to PromptEntry, or null if the XML cannot be parsed or read, in
	 * which case any partly built map is dropped. Key 0 holds the AppProcedure text, and prompt
	 * entries start at key 1.
	 */
	public static HashMap<Integer,PromptEntry> parsePrompts(String inputXml){
		   XmlPullParserFactory factory;
		   String currentTag="";
		   String prompt = "";
		   String promptText = "";
		   String promptMask = "";
		   Integer mapIndex =1;
		   
		   
		   try {
			   factory = XmlPullParserFactory.newInstance();
			   factory.setNamespaceAware(true);
			   XmlPullParser xpp = factory.newPullParser();
			   HashMap <Integer,PromptEntry> promptmap = new HashMap <Integer,PromptEntry>();
			   
			
			   xpp.setInput( new StringReader(inputXml) );
			   int eventType = xpp.getEventType();
			   while (eventType != XmlPullParser.END_DOCUMENT) {
			    if(eventType == XmlPullParser.START_DOCUMENT) {
			      Log.d(logTag, "Start document " + xpp.getName());
			    } else if(eventType == XmlPullParser.START_TAG) {
			    	currentTag = xpp.getName();
			      Log.d(logTag, "Start Tag " + xpp.getName() + "   " + currentTag );
			    } else if(eventType == XmlPullParser.END_TAG) {
			      Log.d(logTag, "End tag " + xpp.getName() + "   " + currentTag);	
			      // An entry is stored when an end tag arrives while currentTag is still
			      // PromptMask, so Prompt, PromptText and PromptMask text must come before that
			      // end tag. Each such end tag advances the index and clears the three fields,
			      // whether or not anything was stored; a group with no Prompt text is skipped but
			      // still uses up an index.
			      if(currentTag.equals("PromptMask")){
			    	  if(!prompt.equals("")){
			    	  promptmap.put(mapIndex,new PromptEntry(prompt, promptText, promptMask));
			    	  
			    	   }
			    	  Log.d(logTag, "putting " + prompt + "   " + promptText + "   " + promptMask);
			    	  mapIndex ++;
			    	  prompt = "";
			    	  promptText = "";
			    	  promptMask = "";
			      }
			    }
			    // Whitespace between elements (an indented reply) is skipped: currentTag still names
			    // the element just closed, whose value it would otherwise overwrite.
			    else if(eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) {
			        Log.d(logTag, "Text " + xpp.getText() + "    Tag " + currentTag);
			        if(xpp.getText() != null && currentTag.equals("AppProcedure")){
			        	String procedure = xpp.getText();
			        	// AppProcedure text is stored under key 0 and also copied to
			        	// WebPrompt.defaultProcedure; a later AppProcedure replaces both.
			        	promptmap.put(0,new PromptEntry(procedure, "", ""));
			        	
			        	
			        		if(currentTag.equals("AppProcedure")){
			        			WebPrompt.defaultProcedure = xpp.getText();
			        	}
			        }
			      
			    	// Prompt, PromptText and PromptMask text is held until the group is stored; a
			    	// repeated tag before then replaces the earlier value.
			    	if(currentTag.equals("Prompt")){
			    		prompt  = xpp.getText();
			    	}
			    	if(currentTag.equals("PromptText")){
			    		promptText  = xpp.getText();
			    	}
			    	if(currentTag.equals("PromptMask")){
			    		promptMask  = xpp.getText();
			    	}
			    	
			    	// These tags build no entries; instead they set static fields on WebPrompt,
			    	// which keep the last value seen.
			    	if(currentTag.equals("wsEvent")){
			    		WebPrompt.wsEvent = xpp.getText();
			    	}
			    	 
			    	// BarcodeType text goes to WebPrompt.eventStatus and BarcodeMask text goes to
			    	// WebPrompt.eventNote.
			    	if(currentTag.equals("BarcodeType")){
			    		WebPrompt.eventStatus = xpp.getText();
			    	}
			    	if(currentTag.equals("BarcodeMask")){
			    		WebPrompt.eventNote = xpp.getText();
			    	}
			    	
			      Log.d(logTag, "Ending Text " + prompt+ "   " +  promptText +"   " +  promptMask );
			    } 
			    eventType = xpp.next();
			   }
			   return promptmap;
			 } catch (XmlPullParserException e) {
			   e.printStackTrace();
			 } catch (IOException e) {
			  e.printStackTrace();
			 }
			 return null;
		   
		
	}
}
