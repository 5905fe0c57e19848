package com.ixberio.roomdisplay.v4.library.led;

import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LedUtilsSignBoard implements ILedUtils {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private OkHttpClient _client;
    /**
     * _response is written by the request thread and read by the handler when message 1 arrives.
     */
    private String _accessToken, _baseURL, _response;
    private boolean _hasLed;

    /**
     * new Handler() binds to the Looper of the thread that constructs this object, so that thread
     * needs a Looper, and handleMessage runs there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1 means the token request returned a body. A body without access_token
                // makes getString throw and sets _hasLed false. Message 0, sent on request
                // failure, has no case, so _hasLed keeps its value.
                case 1:
                    try{
                        JSONObject json = new JSONObject(_response);
                        _accessToken = json.getString("access_token");

                        if(!_accessToken.equals("")){
                            _hasLed = true;
                        }
                    }
                    catch (Exception err){
                        _hasLed = false;
                    }
                    break;

            }
        }
    };

    public LedUtilsSignBoard(){
        _baseURL = "http://127.0.0.1:8080/v2/";
        _hasLed = false;
    }

    public static boolean isCurrentModel(){
        return Build.BRAND.equals("XDS-1078") && Build.MANUFACTURER.equals("iadea") && Build.DEVICE.equals("XDS-1078") && Build.MODEL.equals("XDS-1078");
    }

    /**
     * Must run before setColor or turnOff because _client is created here. The token arrives
     * later, so calls made right after init are still dropped.
     */
    @Override
    public void init() {
        _client = new OkHttpClient();
        setAccessToken();
    }

    @Override
    public boolean hasLed() {
        return _hasLed;
    }

    @Override
    public void turnOff() {
        if(_hasLed) {
            sendTurnOff();
        }
    }

    @Override
    public void setColor(int color) {
        if(_hasLed) {
            // Any other color sends nothing.
            if (color == Color.RED) {
                sendColor("#F10302");
            } else if (color == Color.GREEN) {
                sendColor("#00CC33");
            } else if (color == Color.YELLOW) {
                sendColor("#F7FE2E");
            }
        }
    }


    private void setAccessToken(){
        try{
            String fullUrl = _baseURL + "oauth2/token";
            JSONObject requestObject = new JSONObject();

            requestObject.put("grant_type", "password");
            requestObject.put("username", "admin");
            requestObject.put("password", "");

            sendReqest(fullUrl, requestObject.toString(), true);
        }
        catch (Exception ex){

        }
    }

    private void sendColor(String color){
        try{
            // The token is only set once _hasLed is true, and callers check _hasLed, so this URL
            // always carries a received token.
            String fullUrl = _baseURL + "hardware/light?access_token=" + _accessToken;
            JSONObject requestObject = new JSONObject();

            requestObject.put("name", "frame");
            // Brightness is sent as the string "1". sendTurnOff sends "0" with black.
            requestObject.put("brightness", "1");
            requestObject.put("color", color);

            sendReqest(fullUrl, requestObject.toString(), false);
        }
        catch (Exception ex){

        }
    }

    private void sendTurnOff(){
        try{
            String fullUrl = _baseURL + "hardware/light?access_token=" + _accessToken;
            JSONObject requestObject = new JSONObject();

            requestObject.put("name", "frame");
            requestObject.put("brightness", "0");
            requestObject.put("color", "#000000");

            sendReqest(fullUrl, requestObject.toString(), false);
        }
        catch (Exception ex){

        }
    }

    /**
     * notify is true only for the token request. Color and off responses are stored in _response
     * but never parsed.
     */
    private void sendReqest(String url, String json, boolean notify){
        Thread trd = new Thread(new Runnable() {

            @Override
            public void run() {
                Looper.prepare(); //For Preparing Message Pool for the child Thread
                RequestBody body = RequestBody.create(JSON, json);
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                try {
                    Response response = _client.newCall(request).execute();

                    // The status code is not checked. An error response with a body still posts
                    // message 1 and is left to the JSON parse.
                    _response = response.body().string();
                    if(notify){
                        handler.sendMessage(Message.obtain(handler, 1));
                    }
                } catch (Exception err) {
                    if(notify){
                        handler.sendMessage(Message.obtain(handler, 0));
                    }
                }
            }
        });

        trd.start();
    }
}
