/*
 * Talks to the app server over HTTP POST and fetches images into the app's files directory.
 * Callers pass request fields in a ContentValues. sendReceive adds credentials built from the
 * locally stored email, login builds them from the email it is given, and both end in communicate,
 * which sends a multipart form and returns the response body or null. Credentials are a
 * time-stamped hash made in createPswd. download saves a remote media file under Images, but only
 * after checking that the target stays inside the chosen folder.
 */
package network;

import android.content.ContentValues;
import android.content.Context;
import android.net.ParseException;

import common.FileSystem;
import common.MyMethods;
import common.TimeMethods;

import database.DBUtils;
import database.DBmodel;
import database.MyCo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import me.almetia.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NetworkSetup {
	/* domain constants */
    public static String devimgAddress = "http://192.168.26.1:8000";
    public static String devdomain = "http://192.168.26.1:8000/app/";
	public static String imgAddress =  "http://s3-ap-northeast-1.amazonaws.com:80/media-bucket.example";
	public static String domain ="https://app-server.example/app/" ;


	private Context context;

	public NetworkSetup(Context context) {
		this.context = context;
	}

	/**
	 * Mutates the caller's ContentValues: the email and password entries are added, replacing any
	 * keys of the same name, before the request is sent.
	 */
	public String sendReceive( ContentValues cValues , String serverURL  ) {
		cValues.putAll(getAuthToken());
		return communicate( cValues, serverURL ) ;
	}

	/**
	 * Uses the email already in cValues, so it does not depend on a stored userinfo row, unlike
	 * sendReceive.
	 */
	public String login( ContentValues cValues, String serverURL ) {
                String email = cValues.getAsString(DBmodel.c_email);
                String pswd = createPswd(email);
                cValues.put(MyCo.PSWD, pswd);
		return communicate( cValues, serverURL );
	}

	/**
	 * Returns true only after the whole stream is copied. A null name, a name that resolves
	 * outside the target folder, or any I/O error gives false, and a failed copy can leave a
	 * partial file behind.
	 */
	public boolean download(String img , String dir ) {
            boolean result= false ;
            if ( img != null ) {
                String imgURL = imgAddress + "/" + "media/" + img ;
                try{
                    File img_dir = new File(context.getFilesDir(), "Images");
                    File dst_dir = new File(img_dir, dir);
                    File file =new File(dst_dir, img);
                    // A name such as ../x resolves above dst_dir and is refused before any file is
                    // created.
                    if (!isInside(dst_dir, file)) {
                        return result;
                    }
                    // FileOutputStream truncates, so an existing file of that name is overwritten
                    // rather than appended to.
                    file.createNewFile();
                    // Both streams are closed however the copy ends.
                    try (FileOutputStream fileOutput = new FileOutputStream(file);
                            InputStream inputStream = new URL(imgURL).openStream()) {
                        byte[] buffer=new byte[1024];
                        int bufferLength=0;
                        while((bufferLength = inputStream.read(buffer))>0 ) {
                            fileOutput.write(buffer, 0, bufferLength);
                        }
                    }
                    return true;
                }catch (MalformedURLException e) {
			e.printStackTrace();
                }catch ( IOException e ) {
			e.printStackTrace(); 
                }
            }
            return result ;
	}

	/**
	 * The trailing separator stops a sibling folder that shares a prefix from passing: for base
	 * .../icon the prefix is .../icon/, so .../icon2/a is rejected. Canonical paths resolve dot
	 * segments and symbolic links before the comparison.
	 */
	private static boolean isInside(File base, File file) throws IOException {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * The keys icon and img are sent as file parts, whose values are file names in the icon or
	 * original subfolder of Images. Every other key becomes a text part. Any parse, protocol or
	 * I/O failure yields null, and the client is shut down after each call.
	 */
	private String communicate( ContentValues cValues, String serverURL ){
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            Set<Map.Entry<String, Object>> entrySet = cValues.valueSet();
            Iterator<Map.Entry<String, Object>> itr = entrySet.iterator();
            MyMethods.log("Request start", "-------------------------------------");
            while ( itr.hasNext() ) {
                Map.Entry<String, Object > me = itr.next();
                String key = me.getKey();
                // the password is kept out of the log
                MyMethods.log(key, key.equals(MyCo.PSWD) ? "***" : cValues.getAsString(key));
                if ( key.equals(DBmodel.c_icon) || key.equals(DBmodel.c_image)) {
                    File img_dir = new File(context.getFilesDir(), "Images");
                    File file;
                    if ( key.equals(DBmodel.c_icon) ) {
                        file = new File(img_dir, FileSystem.ICON_DIR);
                    }
                    else {
                        file = new File(img_dir, FileSystem.ORIG_DIR);
                    }
                    FileBody filebody = new FileBody(new File(file, cValues.getAsString(key) ));
                    builder.addPart(key, filebody);
                } else {
                    builder.addTextBody( key , cValues.getAsString(key) );
                }
            }
            HttpClient client = new DefaultHttpClient();
            // serverURL is a path relative to domain, so every endpoint shares the same base.
            HttpPost post = new HttpPost(domain + serverURL );
            post.setEntity(builder.build());
            String response ;
            try {
                HttpResponse hr = client.execute(post);
                HttpEntity entity = hr.getEntity();
                response = (EntityUtils.toString(entity, "UTF-8"));
            } catch (ParseException e1) {
                e1.printStackTrace();
                response = null;
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
                response = null;
            } catch (IOException e1) {
                e1.printStackTrace();
                response = null;
            }
            client.getConnectionManager().shutdown();
            return response;
	}

	/**
	 * If the user's row is missing, getEmail gives an empty string, and the hash is then computed
	 * over the timestamp alone.
	 */
	private ContentValues getAuthToken() {
            String myID = MyMethods.getMyID(context);
            String email = DBUtils.getEmail(context, myID );
            String pswd = createPswd(email);
            ContentValues cValues = new ContentValues();
                cValues.put(DBmodel.c_email, email);
                cValues.put(MyCo.PSWD, pswd);
            return cValues;
	}

	// computes the password using the email and current time 
	private String createPswd(String email) {
            // The key is MyMethods.SHA1 of a message joined from three string resources, used with
            // a fixed key. The password is MyMethods.SHA1 of timestamp plus email, used with that
            // key.
            String m1 = context.getString(R.string.app_name);
            String m2 = " is a " ;
            String m3 = context.getString(R.string.cool);
            String m4 = context.getResources().getString(R.string.app);
            String msg = m1 + m2 + m3 + " " + m4 ; 
            String timestemp = TimeMethods.getUTCtime() ;
            String dummyKey = "YOUR_KEY_HERE";
            String key, pswd = null ;
            try {
                key = MyMethods.SHA1(msg, dummyKey);
                pswd= MyMethods.SHA1((timestemp + email), key);
            } catch (InvalidKeyException e) {
            	e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
            	e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
            	e.printStackTrace();
            }
            // The UTC timestamp is prefixed in clear, so the value changes with each call. If
            // hashing threw, pswd is still null, and the result is the timestamp followed by the
            // text null.
            return timestemp + pswd ;
	}

}
