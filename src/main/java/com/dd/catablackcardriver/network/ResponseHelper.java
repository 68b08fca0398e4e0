/*
 * Turns the server's JSON envelope, held as raw text from construction onward, into a ResponceBody
 * with typed fields, and falls back to a failure result when that text cannot be parsed.
 */
package com.dd.catablackcardriver.network;

import com.dd.catablackcardriver.utility.LogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ResponseHelper {

    private String response;

    public ResponseHelper(String response) {
        this.response = response;
    }


    /**
     * Status must equal Success exactly, case included. ErrorMessage, Message, ErrorDetails and
     * Response are required keys; if any one is missing, the getter throws and the fallback is
     * returned.
     */
    public ResponceBody getResponseObject()
    {
        try {
            LogHelper.informationLog(response);

            JSONObject obj = new JSONObject(response);

            ResponceBody responceBody = new ResponceBody();

            responceBody.isSuccess = obj.getString("Status").equals("Success");

            // isNull is true for a missing key as well as for JSON null, and in both cases
            // errorCode stays at 0.
            if(!obj.isNull("ErrorCode"))
            responceBody.errorCode = obj.getInt("ErrorCode");

            responceBody.errorMessage = obj.getString("ErrorMessage");

            responceBody.message= obj.getString("Message");

            responceBody.errorDetails = obj.getString("ErrorDetails");

            // Response is read as text only to detect its JSON type. A plain string or number
            // there leaves both responseJsonObject and responcseJsonArr null.
            Object responseObejct = new JSONTokener(obj.getString("Response")).nextValue();

            if(responseObejct instanceof JSONObject)
            {
                responceBody.responseJsonObject = obj.getJSONObject("Response");
            }

            else if(responseObejct instanceof JSONArray)
            {
                responceBody.responcseJsonArr = obj.getJSONArray("Response");
            }

            return responceBody;

        } catch (JSONException e)
        {
            e.printStackTrace();
            // Any parse failure produces isSuccess false and this same connectivity message.
            return new ResponceBody().getDefaultResponce();
        }

    }

    public class ResponceBody{
        public boolean isSuccess;
        public int errorCode;
        public String errorMessage;
        public String message;
        public String errorDetails;
        public JSONObject responseJsonObject;
        public JSONArray responcseJsonArr;

        private ResponceBody getDefaultResponce() {

            ResponceBody defaultResponce = new ResponceBody();

            defaultResponce.isSuccess = false;
            defaultResponce.message = "Please check your internet connectivity and try again";
            defaultResponce.errorMessage = "Please check your internet connectivity and try again";
            return defaultResponce;

        }

    }

}
