/*
 * A client for an HTTP JSON API with two groups of calls. Content queries (recipes, products,
 * menus, stores, country, form layout) are GET requests built from one server URI and locale under
 * the "api" path. They run on the shared HttpEngine and are mapped by Jackson through
 * JacksonHandler into bean types. CID calls use https URLs built by computeCIDUri: authenticate
 * and update-else-create POST a JSON body through a new DefaultHttpClient and keep the body only
 * on status 200, while profile and last-update reads are GETs through a new HttpEngine. Each CID
 * request is logged before it runs.
 */
package com.lanrevo.mealplanner.content.backend;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.cid.backend.bean.CIDConsumer;
import com.lanrevo.mealplanner.cid.backend.bean.CIDConsumerApplication;
import com.lanrevo.mealplanner.cid.backend.response.AuthenticateResponse;
import com.lanrevo.mealplanner.cid.backend.response.GetLastUpdateTimeResponse;
import com.lanrevo.mealplanner.cid.backend.response.GetProfileResponse;
import com.lanrevo.mealplanner.cid.backend.response.UpdateElseCreateResponse;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.backend.bean.FormField;
import com.lanrevo.mealplanner.content.backend.bean.MenusResponse;
import com.lanrevo.mealplanner.content.backend.bean.ProductsResponse;
import com.lanrevo.mealplanner.content.backend.bean.RecipesResponse;
import com.lanrevo.mealplanner.library.R;
import com.zalvetia.android.http.HttpEngine;
import com.zalvetia.android.http.builders.HttpGetBuilder;
import com.zalvetia.android.http.handlers.StringHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.RequestLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class Backend {

    /**
     * Passes a null locale, so the default locale from resources is used.
     */
    public static Backend getBackend(Context context) {
        return getBackend(context, null);
    }

    /**
     * The server address always comes from string resources, and so does the locale whenever the
     * argument is null or empty. A new Backend is built on every call, so callers share no
     * instance state through this factory.
     */
    public static Backend getBackend(Context context, String locale) {
        Resources res = context.getResources();

        String serverUri = res.getString(R.string.backend_server);

        if (TextUtils.isEmpty(locale)) {
            locale = res.getString(R.string.backend_locale);
        }

        return new Backend(serverUri, locale);
    }

    /**
     * Gives day precision only, so the time of day is dropped and two instants on the same day
     * send the same "since" value. The formatter uses the default time zone.
     */
    private static final DateFormat SINCE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    private static final String HEADER_ACCEPT = "Accept";
    private static final String MIME_APPLICATION_JSON = "application/json";

    private static final String PATH_API = "api";
    private static final String PATH_RECIPES = "recipes";
    private static final String PATH_PRODUCTS = "products";
    private static final String PATH_MENUS = "menus";
    private static final String PATH_STORES = "stores";
    private static final String PARAM_PAGE = "page";
    private static final String PARAM_SINCE = "since";

    private final Uri serverUri;
    private final String locale;
    /**
     * Runs every content query; the CID GET methods create their own engine instead.
     */
    private final HttpEngine httpEngine = new HttpEngine(false);
    /**
     * One mapper serves all Jackson parsing here and also serialises the profile in
     * updateElseCreateRequest.
     */
    private final ObjectMapper mapper;

    public Backend(String serverUri, String locale) {
        this.serverUri = Uri.parse(serverUri);
        this.locale = locale;
        this.mapper = new ObjectMapper();
        // Without this, any JSON field that a bean class does not declare would make
        // deserialisation throw, so server additions would break parsing.
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Every content request starts here with JSON Accept, the instance locale as Accept-Language,
     * and the "api" segment. Callers append one more segment, so queryRecipes targets serverUri
     * plus api/recipes.
     */
    private HttpGetBuilder createHttpGetBuilder() {
        return new HttpGetBuilder().uri(serverUri).header(HEADER_ACCEPT, MIME_APPLICATION_JSON)
            .header(HEADER_ACCEPT_LANGUAGE, locale).path(PATH_API);
    }

    public RecipesResponse queryRecipes() throws IOException {
        return queryRecipes(null, null);
    }

    public RecipesResponse queryRecipes(Integer page) throws IOException {
        return queryRecipes(page, null);
    }

    public RecipesResponse queryRecipes(Date since) throws IOException {
        return queryRecipes(null, since);
    }

    /**
     * The shorter overloads pass null for page, since or both. A non-null since is formatted with
     * SINCE_DATE_FORMAT before it is sent as a query value, while a null since stays null.
     */
    public RecipesResponse queryRecipes(Integer page, Date since) throws IOException {
        HttpGet request = createHttpGetBuilder().path(PATH_RECIPES).param(PARAM_PAGE, page, false)
            .param(PARAM_SINCE, (since == null) ? null : SINCE_DATE_FORMAT.format(since), false).build();
        // The anonymous TypeReference subclass keeps the generic target type at runtime, so
        // JacksonHandler can tell the mapper which class to build.
        return httpEngine.execute(request, new JacksonHandler<RecipesResponse>(new TypeReference<RecipesResponse>() {
        }), mapper);
    }

    public ProductsResponse queryProducts() throws IOException {
        return queryProducts(null, null);
    }

    public ProductsResponse queryProducts(Integer page) throws IOException {
        return queryProducts(page, null);
    }

    public ProductsResponse queryProducts(Date since) throws IOException {
        return queryProducts(null, since);
    }

    /**
     * Same steps as queryRecipes with the "products" segment and ProductsResponse as the result
     * type.
     */
    public ProductsResponse queryProducts(Integer page, Date since) throws IOException {
        HttpGet request = createHttpGetBuilder().path(PATH_PRODUCTS).param(PARAM_PAGE, page, false)
            .param(PARAM_SINCE, (since == null) ? null : SINCE_DATE_FORMAT.format(since), false).build();
        return httpEngine.execute(request, new JacksonHandler<ProductsResponse>(new TypeReference<ProductsResponse>() {
        }), mapper);
    }

    public MenusResponse queryMenus() throws IOException {
        return queryMenus(null, null);
    }

    public MenusResponse queryMenus(Integer page) throws IOException {
        return queryMenus(page, null);
    }

    public MenusResponse queryMenus(Date since) throws IOException {
        return queryMenus(null, since);
    }

    /**
     * Same steps as queryRecipes with the "menus" segment and MenusResponse as the result type.
     */
    public MenusResponse queryMenus(Integer page, Date since) throws IOException {
        HttpGet request = createHttpGetBuilder().path(PATH_MENUS).param(PARAM_PAGE, page, false)
            .param(PARAM_SINCE, (since == null) ? null : SINCE_DATE_FORMAT.format(since), false).build();
        return httpEngine.execute(request, new JacksonHandler<MenusResponse>(new TypeReference<MenusResponse>() {
        }), mapper);
    }

    /**
     * Passes a null radius to the three-argument overload.
     */
    public String queryStores(Double latitude, Double longitude) throws IOException {
        return queryStores(latitude, longitude, null);
    }

    private static final String PATH_COUNTRY = "country";
    private static final String PATH_DYNAMIC_FORM = "form_layout";
    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    private static final String PARAM_RADIUS = "radius";
    private static final String PARAM_COUNTRY = "country";

    /**
     * Unlike the other content queries, the body is returned as a raw string through StringHandler
     * and is never mapped to a bean. Latitude and longitude use the two-argument param form;
     * radius uses the form with false, as page and since do.
     */
    public String queryStores(Double latitude, Double longitude, Double radius) throws IOException {
        HttpGet request = createHttpGetBuilder().path(PATH_STORES).param(PARAM_LATITUDE, latitude)
            .param(PARAM_LONGITUDE, longitude).param(PARAM_RADIUS, radius, false).build();
        return httpEngine.execute(request, new StringHandler<>());
    }

    /**
     * Maps the api/country body to a single Country object.
     */
    public Country queryCountry() throws IOException {
        HttpGet request = createHttpGetBuilder().path(PATH_COUNTRY).build();
        return httpEngine.execute(request, new JacksonHandler<Country>(new TypeReference<Country>() {
        }), mapper);
    }

    /**
     * Expects a JSON array at the top level of the response, which is mapped to FormField[].
     */
    public FormField[] queryDynamicForm() throws IOException {
        HttpGet request = createHttpGetBuilder().path(PATH_DYNAMIC_FORM).build();
        return httpEngine.execute(request, new JacksonHandler<FormField[]>(new TypeReference<FormField[]>() {
        }), mapper);
    }

    private static final String PATH_API_CID = "api/cid";

    /**
     * These paths already include "api" and have no leading slash. computeCIDUri appends them
     * directly to the server string rather than adding them through HttpGetBuilder.path.
     */
    private static final String PATH_CID_AUTHENTICATE = "api/cid/authenticate";
    private static final String PATH_CID_UPDATE_ELSE_CREATE = "api/cid/update_else_create";
    private static final String PATH_CID_GET_PROFILE = "api/cid/get_profile";
    private static final String PATH_CID_GET_LAST_UPDATE_TIME = "api/cid/get_last_update_time";

    /**
     * Creates simple Post request to CID service with given request content
     */
    private HttpPost createCIDPostRequest(String requestUri, JSONObject requestContent) {
        // create HTTP request without using HttpEngine
        HttpPost request = new HttpPost(requestUri);
        // Marks the body as JSON; the Accept and Accept-Language headers match those on the GET
        // requests.
        request.setHeader("Content-type", MIME_APPLICATION_JSON);
        request.setHeader(HEADER_ACCEPT, MIME_APPLICATION_JSON);
        request.setHeader(HEADER_ACCEPT_LANGUAGE, locale);

        // StringEntity encoding can fail. In that case the method returns null, and both POST
        // callers then skip sending and return null.
        try {
            // set content
            request.setEntity(new StringEntity(requestContent.toString(), "UTF-8"));
        } catch (Exception e) {
            Log.d("LogRequest", String.format("Error while setting content %s of request %s",
                requestContent.toString(), requestUri));
            return null;
        }
        return request;
    }

    /**
     * Creates simple get request builder to CID service
     */
    private HttpGetBuilder createHttpGetBuilder(String requestUri) {
        // The URL from computeCIDUri is used whole; unlike the no-argument builder, this one adds
        // no "api" segment.
        Uri.Builder uriBuilder = Uri.parse(requestUri).buildUpon();
        HttpGetBuilder requestBuilder = new HttpGetBuilder().uri(uriBuilder.build());
        requestBuilder.header(HEADER_ACCEPT, MIME_APPLICATION_JSON).header(HEADER_ACCEPT_LANGUAGE, locale);
        return requestBuilder;
    }

    /**
     * Authenticate CID user
     * 
     * @param consumerEmail
     *            :consumer email
     * @param consumerPassword
     *            :consumer password
     * @return : return AuthenticateResponse with success or error_code in case of error, null when the status is not 200.
     * @throws IOException
     *             : request execution may throw exception
     */
    public AuthenticateResponse authenticateRequest(String consumerEmail, String consumerPassword) throws IOException {
        // Stays null on every path that returns early or gets no 200 body.
        AuthenticateResponse authenticateResponse = null;
        // The country code is the last hyphen-separated part of the locale: "fr-FR" gives "FR",
        // and a locale with no hyphen such as "fr" gives the whole string.
        String[] array = locale.split("-");
        String countryCode = array[array.length - 1];

        // generate json request
        JSONObject requestContent = new JSONObject();

        // JSONObject.put declares a checked JSONException. If a put fails, the method returns null
        // without sending any request.
        try {
            requestContent.put("application_country_code", countryCode);
            requestContent.put("email", consumerEmail);
            requestContent.put("password", consumerPassword);
        } catch (Exception e) {
            return authenticateResponse;
        }

        String requestUri = computeCIDUri(CIDAction.AUTHENTICATE);
        HttpPost request = createCIDPostRequest(requestUri, requestContent);
        if (request != null) {
            request.setEntity(new StringEntity(requestContent.toString(), "UTF-8"));

            // log request parameters
            logRequest(request);

            // Each call makes a new client and does not use the shared HttpEngine. IOExceptions
            // from execute or readValue propagate to the caller.
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(request);
            // Null means the status was not 200 or the body could not be read, and the method then
            // returns null.
            String jsonResponse = parsePostRequestReponse(response, "authenticateRequest");
            if (jsonResponse != null) {
                authenticateResponse = mapper.readValue(jsonResponse, AuthenticateResponse.class);
            }
        }
        return authenticateResponse;
    }

    /**
     * Update or creates CID profile depending on whether profileId not null (update) or null (create)
     * 
     * @param profile
     *            : consumer profile to update or to create
     * @param profileId
     *            : consumer profile id (if not null then update, else create)
     * @return UpdateElseCreateResponse with consumer profile id or error_code in case of error, null when the status is
     *         not 200.
     * @throws IOException
     *             : request execution may throw exception
     */
    public UpdateElseCreateResponse updateElseCreateRequest(CIDConsumer profile, String profileId) throws IOException {
        UpdateElseCreateResponse updateElseCreateResponse = null;
        // create Stringwriter
        StringWriter writer = new StringWriter();

        // create generator
        mapper.writeValue(new JsonFactory().createJsonGenerator(writer), profile);
        // The profile is written to a string by the same mapper, then parsed again into a
        // JSONObject below. This lets it be nested under "consumer" as an object rather than as a
        // quoted string.
        String profileJsonString = writer.toString();
        writer.close();

        // generate json request
        JSONObject requestContent = new JSONObject();

        try {
            // The application id is the channel id constant from CIDConsumerApplication;
            // getLastUpdateTimeRequest sends the same value.
            requestContent.put("application_id",
                CIDConsumerApplication.CIDChannelId.CIDChannelMobileAppMINNestleBebeAndroid.getId());
            JSONObject jsonObject = new JSONObject(profileJsonString);
            requestContent.put("consumer", jsonObject);

            // A null or empty profileId leaves out the "cid_id" key, which marks the request as a
            // create; any other value makes it an update of that id.
            if ((profileId != null) && (profileId.length() > 0)) {
                requestContent.put("cid_id", profileId);
            }
        } catch (Exception e) {
            // Any JSON failure, including one when reparsing the serialised profile, returns null
            // before any network call.
            return updateElseCreateResponse;
        }

        String requestUri = computeCIDUri(CIDAction.UPDATE_ELSE_CREATE);
        HttpPost request = createCIDPostRequest(requestUri, requestContent);
        if (request != null) {
            // log request parameters
            logRequest(request);

            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(request);

            // The name passed here appears only in the status log line.
            String jsonResponse = parsePostRequestReponse(response, "updateElseCreateRequest");
            if (jsonResponse != null) {
                updateElseCreateResponse = mapper.readValue(jsonResponse, UpdateElseCreateResponse.class);
            }
        }
        return updateElseCreateResponse;
    }

    /**
     * Request consumer profile last update time
     * 
     * @param profileId
     *            : consumer profile id (should not be null)
     * @return GetLastUpdateTimeResponse with consumer profile last update time or error_code in case of error.
     * @throws IOException
     *             : request execution may throw exception
     */
    public GetLastUpdateTimeResponse getLastUpdateTimeRequest(String profileId) throws IOException {
        // Both values are sent as query parameters on the https URL, and the channel id is boxed
        // to Integer for param.
        String requestURI = computeCIDUri(CIDAction.GET_LAST_UPDATE_TIME);

        HttpGetBuilder requestBuilder = createHttpGetBuilder(requestURI);
        requestBuilder.param("cid_id", profileId);
        requestBuilder.param("application_id",
            Integer.valueOf(CIDConsumerApplication.CIDChannelId.CIDChannelMobileAppMINNestleBebeAndroid.getId()));

        HttpGet request = requestBuilder.build();

        // An engine local to this call; the shared field is left unused by the CID calls.
        HttpEngine httpEngine = new HttpEngine(false);

        // log request parameters
        logRequest(request);

        // Parsing goes through JacksonHandler, as for content queries, rather than through
        // parsePostRequestReponse.
        return httpEngine.execute(
            request,
            new JacksonHandler<GetLastUpdateTimeResponse>(new TypeReference<GetLastUpdateTimeResponse>() {
            }), mapper);
    }

    /**
     * Request consumer profile details
     * 
     * @param profileId
     *            : consumer profile id (should not be null)
     * @return GetProfileResponse with consumer details or error_code in case of error.
     * @throws IOException
     *             : request execution may throw exception
     */
    public GetProfileResponse getProfileRequest(String profileId) throws IOException {
        String requestURI = computeCIDUri(CIDAction.GET_PROFILE);
        HttpGetBuilder requestBuilder = createHttpGetBuilder(requestURI);
        requestBuilder.param("cid_id", profileId);

        HttpGet request = requestBuilder.build();
        HttpEngine httpEngine = new HttpEngine(false);

        // log request parameters
        logRequest(request);
        // Only "cid_id" is sent here, without the application id that getLastUpdateTimeRequest
        // adds.
        return httpEngine.execute(request,
            new JacksonHandler<GetProfileResponse>(new TypeReference<GetProfileResponse>() {
            }), mapper);
    }

    /**
     * computeCIDUri switches on the constant itself to pick a path; the numeric id is stored on
     * each constant.
     */
    public enum CIDAction {
        AUTHENTICATE(1), UPDATE_ELSE_CREATE(2), GET_PROFILE(3), GET_LAST_UPDATE_TIME(4);

        private int id;

        private CIDAction(int id) {
            this.id = id;
        }
    }

    /**
     * Compute url given an action
     * 
     * @param action
     *            : consumer action
     * @return the corresponding URL to call (in HTTPS)
     */
    private String computeCIDUri(CIDAction action) {
        String baseURI = NestleApplication.getContext().getString(R.string.backend_server);
        baseURI = baseURI.replaceFirst("http://", "https://");

        StringBuilder strBuilderURL = new StringBuilder(baseURI);

        switch (action) {
        case AUTHENTICATE:
            strBuilderURL.append(PATH_CID_AUTHENTICATE);
            break;
        case UPDATE_ELSE_CREATE:
            strBuilderURL.append(PATH_CID_UPDATE_ELSE_CREATE);
            break;
        case GET_PROFILE:
            strBuilderURL.append(PATH_CID_GET_PROFILE);
            break;
        case GET_LAST_UPDATE_TIME:
            strBuilderURL.append(PATH_CID_GET_LAST_UPDATE_TIME);
            break;
        // Each of the four constants has its own case, so this branch would return the bare base
        // URL.
        default:
            break;
        }

        return strBuilderURL.toString();
    }

    /**
     * Parse post request reponse
     * 
     * @param response
     *            : response
     * @param requestName
     *            : displayed in log only
     * @return responseString
     */
    private String parsePostRequestReponse(HttpResponse response, String requestName) {
        // Stays null unless the status is 200 and reading has started.
        StringBuffer responseBuilder = null;
        // Any other status, including other 2xx codes such as 201 or 204, yields null without
        // reading the body.
        if ((response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {
            Log.d("LogRequest", "Request " + requestName + " Status code = " + response.getStatusLine().getStatusCode());
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                responseBuilder = new StringBuffer("");
                // Every line gets the platform separator appended, so the result ends with one and
                // original line endings are replaced. JSON parsing ignores this whitespace.
                String NL = System.getProperty("line.separator");
                String line;
                while ((line = in.readLine()) != null) {
                    responseBuilder.append(line + NL);
                }
                // Closed here on success and again in finally; closing a BufferedReader a second
                // time has no effect.
                in.close();
                Log.d("LogRequest", "Request updateElseCreateRequest response = " + responseBuilder.toString());
            } catch (Exception e) {
                Log.d("LogRequest", "Request updateElseCreateRequest error while parsing response: " + e.getMessage());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        String responseContent = null;
        if (responseBuilder != null) {
            responseContent = responseBuilder.toString();
        }
        return responseContent;
    }

    private void logRequestSeparator() {
        Log.d("LogRequest", "==================================================");
    }

    /**
     * GET requests have no body, so only the URI, method and headers are logged between
     * separators.
     */
    private void logRequest(HttpGet request) {
        logRequestSeparator();
        logRequestBasic(request);
        logRequestSeparator();
    }

    /**
     * The POST body is read back from the entity only to measure it. Only its length is logged,
     * never its contents.
     */
    private void logRequest(HttpPost request) {
        logRequestSeparator();
        logRequestBasic(request);

        HttpEntity reqEntity = request.getEntity();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(reqEntity.getContent(), "UTF-8"));
            StringBuffer responseBuilder = new StringBuffer("");
            String NL = System.getProperty("line.separator");
            String line;
            while ((line = in.readLine()) != null) {
                responseBuilder.append(line + NL);
            }
            in.close();
            // The length counts characters, including one appended separator per line, so it can
            // differ from the byte length of the sent body.
            String content = responseBuilder.toString();
            // content may hold credentials or personal data, so only its size is logged
            Log.d("LogRequest", "Request content length : " + content.length());
        } catch (IOException e) {
            // A read failure is logged and the method still prints the closing separator.
            Log.d("LogRequest", "Error while parsing content : " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        logRequestSeparator();
    }

    /**
     * Shared by both logRequest overloads: logs the request-line URI, the method, and every header
     * name and value, including Accept-Language.
     */
    private void logRequestBasic(HttpRequestBase request) {
        RequestLine requestLine = request.getRequestLine();

        Log.d("LogRequest", "Request URI : " + requestLine.getUri());
        Log.d("LogRequest", "Request type : " + request.getMethod());

        Header[] header = request.getAllHeaders();
        for (int i = 0; i < header.length; ++i) {
            Log.d("LogRequest",
                "Request header : " + header[i].getName() + ", value : " + header[i].getValue());
        }
    }

}
