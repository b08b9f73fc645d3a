package me.bralefen.prisma.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import me.bralefen.prisma.PrismaApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API class represents access to Neuralprisma API. It is just simple set of functions and request functionality.
 */
public class API {

    private static final String TAG = "API";
    private static API Instance;
    private static final String API_URL = System.getProperty("api.url", "https://api2.neuralprisma.com");
    private static final String RELAY_URL = System.getProperty("relay.url", "https://upload-relay.example");

    /**
     * Listener for pictures prism events. Used for pictures cartoonification callback.
     */
    public interface OnPicturePrismedListener {
        void onPicturePrismed(String result);
    }

    /**
     * Listener for styles events. Used for styles list update callback.
     */
    public interface OnStylesReceivedListener {
        void onStylesReceived(Style[] styles);
    }

    private RequestQueue requestQueue;

    private OnStylesReceivedListener stylesReceivedListener;

    private Bitmap imageForProcess;
    private String imageID;
    private Request<?> imageProcessRequest;

    private OnPicturePrismedListener picturePrismedListener;
    private APIRequest prismRequest;
    private Handler prismHandler;
    private int styleIndex;

    private Style[] styles;

    /**
     * Creates new API instance. Prepares request queue and requests styles.
     * @param context Application context.
     */
    private API(Context context) {
        // Styles are requested as soon as the object exists, so they are usually loading before
        // any image is uploaded. processImage waits for them.
        requestQueue = Volley.newRequestQueue(context);
        requestStyles();
    }

    /**
     * Initializes API instance if it's needed.
     * @param context Application context.
     */
    public static void init(Context context) {
        if (Instance == null) {
            synchronized (API.class) {
                if (Instance == null) {
                    Instance = new API(context);
                }
            }
        }
    }

    /**
     * Custom API request class with default headers.
     */
    class APIRequest extends JsonObjectRequest {

        private static final String USER_AGENT = "prisma/4 CFNetwork/790.2 Darwin/16.0.0";

        public APIRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        /**
         * This builds a new map, so User-agent is the only header added here. The content type
         * comes from getBodyContentType.
         */
        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-agent", USER_AGENT);
            return headers;
        }

    }

    /**
     * Gets API instance object.
     * @return API instance singleton.
     */
    public static API getInstance(Context context) {
        if (Instance == null) {
            synchronized (API.class) {
                if (Instance == null) {
                    Instance = new API(context);
                }
            }
        }
        return Instance;
    }

    /**
     * Requests picture styles from the server. Retries after a delay on failure.
     */
    private void requestStyles() {
        // The body sent is {"codes":["public"]}.
        JSONArray codesArray = new JSONArray();
        codesArray.put("public");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("codes", codesArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, jsonObject.toString());

        APIRequest jsObjRequest = new APIRequest(Request.Method.POST, API_URL + "/styles", jsonObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Any failure here, including a missing "styles" key or a non-object element,
                // retries the whole request after 5000 ms. There is no retry limit, so a server
                // that keeps failing is asked again every 5 s.
                try {
                    parseStyles(response.getJSONArray("styles"));
                } catch (Exception e) {
                    e.printStackTrace();
                    // new Handler() binds to the calling thread's looper. Volley delivers
                    // responses on the main thread, so the retry runs there.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestStyles();
                        }
                    }, 5000);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error retries the same way, every 5000 ms, with no limit.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestStyles();
                    }
                }, 5000);
            }
        });
        requestQueue.add(jsObjRequest);
    }

    /**
     * Parses styles JSON and creates new styles objects list.
     * Also injects styles list to the listener.
     * @param data Styles JSON array.
     * @throws Exception If a style element can't be read.
     */
    private void parseStyles(JSONArray data) throws Exception {
        // The array always has the same length as the JSON array. Fields are read in order, and a
        // JSONException stops the remaining reads for that element. Example: a missing "model"
        // leaves artist, artwork, id and image_url set and order unset. The partly filled Style is
        // still stored at index i.
        Style[] styles = new Style[data.length()];
        for (int i = 0; i < data.length(); i++) {
            JSONObject singleStyle = data.getJSONObject(i);
            Style style = new Style();
            try {
                style.setArtist(singleStyle.getString("artist"));
                style.setArtwork(singleStyle.getString("artwork"));
                style.setId(singleStyle.getString("id"));
                style.setImage_url(singleStyle.getString("image_url"));
                style.setModel(singleStyle.getString("model"));
                style.setOrder(singleStyle.getString("order"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            styles[i] = style;
        }
        // The styles are published before the listener runs, so later getStyles calls answer at
        // once.
        this.styles = styles;

        // A pending image, one that uploadImage got before the styles, is started here too.
        if(stylesReceivedListener != null || imageForProcess != null) {
            synchronized (this) {
                if (stylesReceivedListener != null)
                    stylesReceivedListener.onStylesReceived(styles);
                // imageProcessRequest stays null until an upload has been sent. processImage
                // does nothing unless uploadImage set an image.
                if (imageProcessRequest == null) {
                    processImage();
                }
            }
        }
    }

    /**
     * Restyling allows to re-style old image which user already tried for cartornifying.
     */
    public void restyleImage() {
        // The image is taken from DataHolder instead of uploadImage, and styles are not required
        // to be loaded.
        imageForProcess = DataHolder.getInstance().getImage();
        Log.d(TAG, "PROCESS IMAGE");
        if(this.imageForProcess != null) {
            // Step one sends the image as a form field, base64 of a quality-100 JPEG. The relay's
            // reply body is expected to be base64 as well.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, RELAY_URL + "/upload/image", new Response.Listener<String>() {
                @Override
                public void onResponse(final String responsePic) {
                    // Step two decodes the relay reply and sends it as the raw body of the API
                    // upload. A reply that isn't valid base64 makes Base64.decode throw
                    // IllegalArgumentException.
                    imageProcessRequest = new APIRequest(Request.Method.POST, API_URL + "/upload/image", null,  new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String status = response.getString("status");
                                String upload = response.getString("upload_status");
                                String id = response.getString("id");
                                // All three checks must pass. The id becomes the job id for
                                // /process and /status and is also kept in DataHolder for
                                // restylePrismPicture.
                                if ("ok".equals(status) && "received".equals(upload) && id != null) {
                                    DataHolder.getInstance().setImageID(id);
                                    imageID = id;
                                    // If prismPicture ran before the id arrived, processing starts
                                    // here. Otherwise prismPicture starts it later.
                                    if (picturePrismedListener != null)
                                        processPrismPicture();
                                } else {
                                    throw new Exception("Error while parsing image ID");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showToast("Picture upload failure. Please, check your Internet connection.");
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showToast("Picture upload failure. Please, check your Internet connection.");
                        }
                    }) {
                        @Override
                        public String getBodyContentType() {
                            return "application/octet-stream";
                        }

                        @Override
                        public byte[] getBody() {
                            Log.d(TAG, responsePic);
                            return Base64.decode(responsePic, Base64.DEFAULT);
                        }
                    };
                    requestQueue.add(imageProcessRequest);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showToast("Picture upload failure. Please, check your Internet connection.");
                    Log.d("ERROR", "Error ["+error+"]");
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // DataHolder is read again when Volley builds the body, not when the null
                    // check above ran.
                    params.put("image", encodeToBase64(DataHolder.getInstance().getImage(), Bitmap.CompressFormat.JPEG, 100));
                    params.put("filename", "lickMe");

                    return params;
                }
            };

            imageProcessRequest = stringRequest;
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Makes image process by base64 compression and uploading to server. After that start waiting for image id.
     */
    private void processImage() {
        // This is the same two-step upload as restyleImage, but it uses the image passed to
        // uploadImage.
        Log.d(TAG, "PROCESS IMAGE");
        if(this.imageForProcess != null) {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, RELAY_URL + "/upload/image", new Response.Listener<String>() {
                @Override
                public void onResponse(final String responsePic) {
                    imageProcessRequest = new APIRequest(Request.Method.POST, API_URL + "/upload/image", null,  new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String status = response.getString("status");
                                String upload = response.getString("upload_status");
                                String id = response.getString("id");
                                if ("ok".equals(status) && "received".equals(upload) && id != null) {
                                    DataHolder.getInstance().setImageID(id);
                                    imageID = id;
                                    if (picturePrismedListener != null)
                                        processPrismPicture();
                                } else {
                                    throw new Exception("Error while parsing image ID");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showToast("Picture upload failure. Please, check your Internet connection.");
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showToast("Picture upload failure. Please, check your Internet connection.");
                        }
                    }) {
                        @Override
                        public String getBodyContentType() {
                            return "application/octet-stream";
                        }

                        @Override
                        public byte[] getBody() {
                            Log.d(TAG, responsePic);
                            return Base64.decode(responsePic, Base64.DEFAULT);
                        }
                    };
                    requestQueue.add(imageProcessRequest);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showToast("Picture upload failure. Please, check your Internet connection.");
                    Log.d("ERROR", "Error ["+error+"]");
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("image", encodeToBase64(imageForProcess, Bitmap.CompressFormat.JPEG, 100));
                    params.put("filename", "lickMe");

                    return params;
                }
            };

            imageProcessRequest = stringRequest;
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Converts Bitmap image to base64 string representation.
     * @param image Bitmap image for conversion.
     * @param compressFormat Image format for compression.
     * @param quality Compressing quality.
     * @return String base64 image representation.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality) {
        // Base64.DEFAULT wraps lines every 76 characters. Base64.decode with DEFAULT accepts the
        // wrapped form.
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Handles a processing response: delivers the result URL when finished, otherwise polls the status.
     * @param response API response.
     */
    private void handleProcessResponse(final JSONObject response) {
        // The fields start as null, so a missing key fails the finished check and falls through to
        // polling instead of throwing.
        String status = null;
        String upload = null;
        String url = null;
        try {
            status = response.getString("status");
            upload = response.getString("upload_status");
            url = response.getString("result_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if ("ok".equals(status) && "finished".equals(upload) && url != null) {
            // The listener is dropped when prismPicture is cancelled
            if (picturePrismedListener != null)
                picturePrismedListener.onPicturePrismed(url);
        } else {
            Log.d(TAG, response.toString());
            // Each round sends one GET to /status/ followed by imageID. Its reply comes back into
            // this method after 1000 ms. This repeats, about once per second plus the round trip,
            // until status is ok, upload_status is finished and result_url is present. A network
            // error ends the loop with a toast. The loop does not look at picturePrismedListener;
            // only delivery does. cancelPrismPicture stops it through prismRequest and prismHandler.
            prismRequest = new APIRequest(Request.Method.GET, API_URL + "/status/" + imageID, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                    Log.d(TAG, response.toString());
                    prismHandler = new Handler();
                    prismHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleProcessResponse(response);
                        }
                    }, 1000);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showToast("Can't check picture processing state. Please, check your Internet connection.");
                    Log.d(TAG, error.toString());
                }
            });
            requestQueue.add(prismRequest);
        }
    }

    /**
     * Restyles image. Sense of this function is pretty much like at {@link #restyleImage()} method.
     */
    public void restylePrismPicture() {
        // Both ids come from DataHolder, not from this object, so neither prismPicture nor loaded
        // styles are required. The style value is sent as stored. processPrismPicture sends
        // styles[styleIndex].getModel() instead.
        Map<String, String> params = new HashMap<String, String>();
        params.put("style", DataHolder.getInstance().getStyleID());
        params.put("id", DataHolder.getInstance().getImageID());
        Log.d(TAG, "Style --> "+DataHolder.getInstance().getStyleID()+" id --> "+DataHolder.getInstance().getImageID());

        JSONObject jsObj = new JSONObject(params);
        prismRequest = new APIRequest(Request.Method.POST, API_URL + "/process", jsObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleProcessResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showToast("Can't get styles. Please, check your Internet connection.");
                Log.d(TAG, error.toString());
            }
        });
        requestQueue.add(prismRequest);
    }

    /**
     * Makes prism picture request with parameters: style ID and image ID. Uses cartoonifying styles
     * loaded before.
     */
    private void processPrismPicture() {
        Map<String, String> params = new HashMap<String, String>();
        // styles must be loaded and styleIndex must be within 0..styles.length-1. Otherwise this
        // throws a NullPointerException or an ArrayIndexOutOfBoundsException.
        params.put("style", styles[styleIndex].getModel());
        params.put("id", imageID);

        // The body looks like {"style":<model>,"id":<imageID>}.
        JSONObject jsObj = new JSONObject(params);
        prismRequest = new APIRequest(Request.Method.POST, API_URL + "/process", jsObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleProcessResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showToast("Can't process the picture. Please, check your Internet connection.");
                Log.d(TAG, error.toString());
            }
        });
        requestQueue.add(prismRequest);
    }

    /**
     * Delivers the styles list to the listener, now if loaded or once it's received.
     * @param listener OnStylesReceivedListener
     */
    public void getStyles(OnStylesReceivedListener listener) {
        // The listener is either called at once or stored. Only one waiting listener is kept, so a
        // second call before styles arrive replaces the first. The stored listener is not cleared
        // after delivery.
        if(this.styles != null) {
            listener.onStylesReceived(this.styles);
        } else {
            // The check and the store happen under the same lock that parseStyles holds when it
            // reads the listener.
            synchronized (this) {
                if (this.styles != null) {
                    listener.onStylesReceived(this.styles);
                } else {
                    this.stylesReceivedListener = listener;
                }
            }
        }
    }

    /**
     * Uploads image. Does this by compress it to JPG format and converting compressed image to base64 representation.
     * @param image Image for uploading.
     */
    public void uploadImage(Bitmap image) {
        Log.d(TAG, "setImage");
        // If styles aren't loaded yet, the image waits here. parseStyles starts processImage once
        // styles arrive.
        this.imageForProcess = image;
        if (this.styles != null)
            processImage();
    }

    /**
     * Stops image uploading and cancels image process request. Also it drops imageID if there is any.
     */
    public void cancelUploadImage() {
        synchronized (this) {
            this.imageForProcess = null;
            // Clearing imageID makes a later prismPicture wait until a new upload produces an id.
            this.imageID = null;
            if (imageProcessRequest != null) {
                imageProcessRequest.cancel();
                imageProcessRequest = null;
            }
        }
    }

    /**
     * Defines prism picture request for image.
     * @param styleIndex Index of the style in the styles list.
     * @param listener OnPicturePrismedListener.
     */
    public void prismPicture(int styleIndex, OnPicturePrismedListener listener) {
        // Both values are stored before the check. If the id isn't there yet, the upload callback
        // later starts processing with this style and listener.
        this.styleIndex = styleIndex;
        this.picturePrismedListener = listener;
        synchronized (this) {
            if(this.imageID != null)
                processPrismPicture();
        }
    }

    /**
     * Cancels prism picture request if there is any.
     */
    public void cancelPrismPicture() {
        synchronized (this) {
            if (picturePrismedListener != null)
                picturePrismedListener = null;
            if (prismRequest != null) {
                prismRequest.cancel();
                prismRequest = null;
            }
            if (prismHandler != null) {
                prismHandler.removeMessages(0);
                prismHandler = null;
            }
        }
    }

    /**
     * Shows simple toast message to user. Length - LENGTH_LONG.
     * @param text String text.
     */
    private void showToast(String text) {
        // The Application context lets this run from network callbacks without an Activity. Volley
        // calls back on the main thread, which has the looper Toast needs.
        Context context = PrismaApplication.getInstance().getApplicationContext();
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

}
