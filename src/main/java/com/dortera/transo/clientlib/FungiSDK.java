/*
 * Builds signed request-parameter maps for a remote bill, account, event and transaction API, and
 * holds the signing, RSA and Base64 helpers those maps rely on. The constructor fills one sorted
 * map of fixed system parameters. Each API method copies that map through createParams, which adds
 * the method name and a timestamp, then puts its own arguments and calls sign last. sign joins
 * every entry in key order as key=value pairs separated by "&", signs that text with MD5withRSA
 * under a Base64 PKCS#8 private key, and stores the Base64 signature under "sign". The caller gets
 * the map back and sends it; no network call is made here.
 */
package com.dortera.transo.clientlib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FungiSDK {

    protected static Logger logger = LoggerFactory.getLogger(FungiSDK.class);

    final static String DEFAULT_SIGN_TYPE = FungiSDK.SIGN_TYPE_RSA;
    private static final String sdk = "0.9a4java";
    public static final String SIGN_TYPE_RSA = "rsa";
    public static final String SIGN_TYPE_AES = "aes";
    public static final String SIGN_TYPE_MD5 = "md5";

    private String apiVersion = "1.0";
    /**
     * Base64 text of a PKCS#8-encoded RSA private key. It is decoded and parsed again on every
     * sign call, so a bad key shows up as an exception from the first API method called, not from
     * the constructor.
     */
    private String appPrivateKey;
    private String appKey;
    private String accessToken;
    private final String client;
    private RSADigitalSigner digitalSigner;
    private String signType;
    /**
     * Shared base for every request. createParams copies it, so keys added for one call never
     * reach later calls. Copies of this TreeMap stay sorted by key, and that order fixes the order
     * of the signed text.
     */
    protected TreeMap<String, String> systemParams;

    public FungiSDK(String appKey, String appPrivateKey) {
        this.appPrivateKey = appPrivateKey;
        this.appKey = appKey;

        // Joins the os.name and os.version system properties with a comma. The value is fixed for
        // the life of the instance and is part of every signed text.
        client=String.format("%s,%s",System.getProperty("os.name"),System.getProperty("os.version"));
        systemParams=new TreeMap<String, String>();
        systemParams.put("v", apiVersion);
        systemParams.put("client", client);

        systemParams.put("app_key", appKey);

        if (accessToken != null)
            systemParams.put("access_token", accessToken);

        systemParams.put("sdk", sdk);
        systemParams.put("format","json");
        // sign_type is always the RSA constant here. It is included in the signed text like any
        // other entry, but the signer built by initSigner does not read it.
        systemParams.put("sign_type", DEFAULT_SIGN_TYPE);

        // Must run after systemParams is filled. Because initSigner is protected and overridable
        // and is called from the constructor, an override runs before a subclass's own field
        // initializers, so it must not depend on them.
        initSigner();
    }

    protected void initSigner(){
        digitalSigner=new RSADigitalSigner();
    }



    public Map<String, String> billCreate(String payerId,String payeeId,double amount,int tradeType,
			  					          String orderId,String orderName,
			  					          String orderThumbnail,String remark,String extraInfo,
			  					          String source) throws GeneralSecurityException{
  
    	// Every API method follows the same order: copy the system parameters plus method and
    	// timestamp, add the arguments, then sign last. Signing last lets the signature cover all
    	// entries while "sign" itself stays out of the signed text. The order of the puts does not
    	// matter, because the TreeMap sorts the keys.
    	Map<String, String> params=createParams(Consts.API_BILL_METHOD_CREATE);
    	params.put("payer_id", payerId);
    	params.put("payee_id", payeeId);
    	// String.valueOf on a double gives Java's own text, so 100 becomes "100.0" and 12.5 stays
    	// "12.5". The server receives exactly that text, and the signature covers it.
    	params.put("amount",  String.valueOf(amount));
    	params.put("trade_type", String.valueOf(tradeType));
    	params.put("source", source);
    	params.put("order_id", orderId);
    	params.put("order_name", orderName);
    	params.put("order_thumbnail", orderThumbnail);
    	params.put("remark", remark);
    	params.put("extra_info", extraInfo);    

    	// A null argument is still stored and enters the signed text as "key=null", because
    	// TreeMap entries print as key + "=" + value.
    	sign(params);
    	return params;
    }
    
    public Map<String, String> billPrepay(String billId,int paymentMethod, boolean payByAccount, int version)throws GeneralSecurityException{
        Map<String, String> params=createParams(Consts.API_BILL_METHOD_PREPAY);
        params.put("bill_id", billId );
        params.put("payment_method", String.valueOf(paymentMethod));
        // The boolean is sent as "true" or "false", while eventDeposit sends its flag as "1" or
        // "0".
        params.put("payByAccount", String.valueOf(payByAccount));
        params.put("version", String.valueOf(version));    
        
        sign(params);
        return params;    	
    }
    
    public Map<String, String> billPay(String billId)throws GeneralSecurityException{
        Map<String, String> params=createParams(Consts.API_BILL_METHOD_PAY);
        params.put("bill_id", billId );
        sign(params);
        return params;  	
    }
    
    public Map<String, String> billCancel(String billId)throws GeneralSecurityException{
        Map<String, String> params=createParams(Consts.API_BILL_METHOD_CANCEL);
        params.put("bill_id", billId );
        sign(params);
        return params;      	
    }
    
    public Map<String, String> billRelease(String billId,double amount)throws GeneralSecurityException{
        Map<String, String> params=createParams(Consts.API_BILL_METHOD_RELEASE);
        params.put("bill_id", billId );
    	params.put("amount",  String.valueOf(amount));
        sign(params);
        return params;      	
    }    
    
    public Map<String, String> billRefund(String billId,double amount)throws GeneralSecurityException{
        Map<String, String> params=createParams(Consts.API_BILL_METHOD_REFUND);
        params.put("bill_id", billId );
    	params.put("amount",  String.valueOf(amount)); 
    	
        sign(params);
        return params;     	
    }
    
    public Map<String, String> billSearch(SearchBuilder builder)throws GeneralSecurityException{
        Map<String, String> params=createParams(Consts.API_BILL_METHOD_SEARCH);
        // Builder entries are added after method and timestamp, so a builder key with the same
        // name replaces them before signing. They also bring page_start and page_limit, and the
        // TreeMap re-sorts all of them among the system keys.
        params.putAll(builder);
        sign(params);
        return params;      	
    }
    
    
    public Map<String, String> accountCreate(
            String id,int type, String name,String cell,String email,String remark) throws GeneralSecurityException{
        Map<String, String> params = createParams(Consts.API_ACCOUNT_METHOD_CREATE);
        params.put("id",  id);
        params.put("name", name);
        params.put("cell", cell);
        params.put("email",  email);
        params.put("remark",  remark);
        params.put("type",  String.valueOf(type));

        sign(params);

        return params;
    }
    
    public Map<String, String> accountSearch(String account)throws GeneralSecurityException{
        Map<String, String> params = createParams(Consts.API_ACCOUNT_METHOD_SEARCH); 
        params.put("account", account);
        sign(params);
        return params;  
    }
    
    public Map<String, String> accountDeposit(String account, double amount,int paymentMethod,
								 			  String payerAccount, String payeeAccount,String remark)throws GeneralSecurityException{
        Map<String, String> params = createParams(Consts.API_ACCOUNT_METHOD_DEPOSIT);
        params.put("account", account);
        params.put("amount", String.valueOf(amount));
        params.put("payment_method", String.valueOf(paymentMethod));
        params.put("payer_account", payerAccount);
        params.put("payee_account", payeeAccount);
        params.put("remark", remark);  

        sign(params);
        return params; 
    }
    
    public Map<String, String> accountTransfer(String accountFrom, String accountTo, double amount,String remark)throws GeneralSecurityException{
        Map<String, String> params = createParams(Consts.API_ACCOUNT_METHOD_TRANSFER);
        params.put("account_from", accountFrom);
        params.put("amount", String.valueOf(amount));
        params.put("account_to", accountTo);
        params.put("remark", remark);  

        sign(params);
        return params; 
    }
    
   public Map<String, String> accountWithdraw(String account, double amount,
										      String bank, String card,String name,String remark)throws GeneralSecurityException{
       Map<String, String> params = createParams(Consts.API_ACCOUNT_METHOD_WITHDRAW);
       params.put("account", account);
       params.put("amount", String.valueOf(amount));
       params.put("bank", bank);
       params.put("card", card);
       params.put("name", name);
       params.put("remark", remark);

       sign(params);
       return params; 
   }

    public Map<String, String> eventCreate(String name,double budget,String creator,String type,String remark) throws GeneralSecurityException{
        Map<String, String> params = createParams(Consts.API_EVENT_METHOD_CREATE);
        params.put("name", name);
        params.put("budget", String.valueOf(budget));
        params.put("creator", creator);
        params.put("type", type);
        params.put("remark",  remark);

        sign(params);

        return params;
    }
    
   public Map<String, String> eventDeposit(String id, double amount,
						  				   String account, boolean freeze)throws GeneralSecurityException{
       Map<String, String> params = createParams(Consts.API_EVENT_METHOD_DEPOSIT);
       params.put("id", id);
       params.put("amount",String.valueOf(amount));
       params.put("account", account);
       // freeze is encoded as "1" for true and "0" for false, not by String.valueOf.
       params.put("freeze",freeze?"1":"0");

       sign(params);
       return params;
   }
   
   public Map<String, String> eventRelease(String id, double amount)throws GeneralSecurityException{
       Map<String, String> params = createParams(Consts.API_EVENT_METHOD_RELEASE);
       params.put("id", id);
       params.put("amount", String.valueOf(amount));

       sign(params);
       return params;   	   
   }
   
   public Map<String, String> eventReward(String id, double amount, String account, String remark)throws GeneralSecurityException{
     Map<String, String> params = createParams(Consts.API_EVENT_METHOD_REWARD);
     params.put("id", id); 
     params.put("amount", String.valueOf(amount));
     params.put("account", account);
     params.put("remark", remark);     

     sign(params);
     return params;  	   
   }
   
   public Map<String, String> eventClose(String id)throws GeneralSecurityException{
       Map<String, String> params = createParams(Consts.API_EVENT_METHOD_CLOSE);
       params.put("id", id);   
       sign(params);
       return params;  
   }
   
   public Map<String, String> eventSearch(String id)throws GeneralSecurityException{
     Map<String, String> params = createParams(Consts.API_EVENT_METHOD_SEARCH);
     params.put("id", id);        
     sign(params);
     return params; 
   }
   
   public Map<String, String> transactionSearch(SearchBuilder builder)throws GeneralSecurityException{
	   Map<String, String> params=createParams(Consts.API_TRANSACTION_METHOD_SEARCH);
       // Works like billSearch: the search keys join the system keys in sorted order and are
       // covered by the same signature.
       params.putAll(builder);
       
       sign(params);
       return params;  	   
   }

    protected void sign(Map<String, String> params) throws GeneralSecurityException{
        // Entry toString gives key=value, and the TreeMap supplies sorted keys. For billPay the
        // text reads
        // app_key=…&bill_id=…&client=…&format=json&method=api.bill.pay&sdk=…&sign_type=rsa&timestamp=…&v=1.0.
        String text=collectionToDelimitedString(params.entrySet(),"&","","");
        // Returns the Base64 text of the raw signature. It is null only if UTF-8 encoding is
        // reported unsupported.
        String sign=digitalSigner.sign(text,appPrivateKey);
        // Stored after signing, so the signature never covers itself. Calling sign again on the
        // same map would fold the earlier "sign" entry into the new text.
        params.put("sign",sign);
    }

    protected Map<String, String> createParams(String method){
    	// The copy keeps systemParams untouched and starts each request from the same base values.
    	Map<String, String> dict=new TreeMap<String, String>(systemParams);
    	dict.put("method", method);
    	// Formatted as yyyy-MM-dd HH:mm:ss in the JVM's default time zone, so the caller and
    	// server clocks and zones must agree for the timestamp to mean the same instant.
    	dict.put("timestamp", DateUtil.toString(new Date()));
        return dict; 	
    }
    
    /**
     * Null or empty input gives "". For ["a=1","b=2"] with delimiter "&" and empty prefix and
     * suffix, the result is "a=1&b=2". The delimiter goes only between elements, never after the
     * last one.
     */
    public static String collectionToDelimitedString(Collection<?> coll, String delim, String prefix, String suffix) {
    	if (coll==null || coll.isEmpty()) 
            return "";
        
    	StringBuilder sb = new StringBuilder();
        Iterator<?> it = coll.iterator();
        while (it.hasNext()) {
            // prefix and suffix wrap each element on its own; they do not wrap the whole result.
            sb.append(prefix).append(it.next()).append(suffix);
            if (it.hasNext()) 
                sb.append(delim);
        }
        return sb.toString();
    }

    /**
     * Wire-level names and numeric codes. The API_*_METHOD strings are passed to createParams as
     * the "method" value, and the SEARCH_FIELD keys name the entries SearchBuilder stores.
     */
    static class Consts {
    	public final static String REQUEST_SIGN_TYPE="sign_type";
        public final static String SEARCH_FIELD_PAGE_START="page_start";
        public final static String SEARCH_FIELD_PAGE_LIMIT="page_limit";
        public final static String SEARCH_FIELD_ORDER_BY="order_by";
        public final static String SEARCH_FIELD_ORDER_DESC="order_desc";

        public final static String SEARCH_FIELD_CREATION_TIME_START="creation_time_start";
        public final static String SEARCH_FIELD_CREATION_TIME_END="creation_time_end";
        public final static String SEARCH_FIELD_STATUS="status";
        public final static String SEARCH_FIELD_TYPE="type";
        
        //bills
        public final static int BILL_STATUS_CREATED=1;
    	public final static int BILL_STATUS_FROZEN=2;
    	public final static int BILL_STATUS_PARTIALPAID=3;
    	public final static int BILL_STATUS_PAID=4;
    	public final static int BILL_STATUS_SHIPPED=5;
    	public final static int BILL_STATUS_REFOUNDING=6;
    	public final static int BILL_STATUS_REFOUNDED=7;
    	public final static int BILL_STATUS_CANCELLED=8;
    	public final static int BILL_STATUS_COMPLETED=9;        

    	public final static String BILL_SOURCE_DEFAULT="ikwang";
    	public final static String CURRENCY_DEFAULT="CNY";

        public final static int PAYMENT_METHOD_AIGUANG=1;
        public final static int PAYMENT_METHOD_ALIPAY=2;
        public final static int PAYMENT_METHOD_WEPAY=3;
        public final static int PAYMENT_METHOD_UNIONPAY=4;

        public final static int TRADE_TYPE_INSTANT=1;
        public final static int TRADE_TYPE_GUARANTED=2;
        public final static int TRADE_TYPE_REFUND=3;
        public final static int TRADE_TYPE_LIQUIDATION=4;

        public final static String SEARCH_FIELD_BILL_ID="bill_id";
        public final static String SEARCH_FIELD_PAYEE_ID="payee_id";
        public final static String SEARCH_FIELD_PAYER_ID="payer_id";
        public final static String SEARCH_FIELD_ORDER_ID="order_id";
        public final static String SEARCH_FIELD_PAYEE_ACCOUNT="payee_account";
        public final static String SEARCH_FIELD_PAYER_ACCOUNT="payer_account";
        public final static String SEARCH_FIELD_REFERENCE_ID="reference_id";
        
        //bill apis
        public final static String API_BILL_METHOD_CREATE="api.bill.create";
        public final static String API_BILL_METHOD_PREPAY="api.bill.prepay";
        public final static String API_BILL_METHOD_PAY="api.bill.pay";
        public final static String API_BILL_METHOD_CANCEL="api.bill.cancel";
        public final static String API_BILL_METHOD_RELEASE="api.bill.release";
        public final static String API_BILL_METHOD_REFUND="api.bill.refund";
        public final static String API_BILL_METHOD_SEARCH="api.bill.search";
    	
        //account apis
        public final static String API_ACCOUNT_METHOD_CREATE="api.account.create";
        public final static String API_ACCOUNT_METHOD_DEPOSIT="api.account.deposit";
        public final static String API_ACCOUNT_METHOD_WITHDRAW="api.account.withdraw";
        public final static String API_ACCOUNT_METHOD_TRANSFER="api.account.transfer";
        public final static String API_ACCOUNT_METHOD_ADDWITHDRAWACCOUNT="api.account.addwithdrawaccount";
        public final static String API_ACCOUNT_METHOD_SEARCH="api.account.search";

        //transaction apis
        public final static String API_TRANSACTION_METHOD_SEARCH="api.transaction.search";

        //account status
        public final static int ACCOUNT_STATUS_NORMAL=1;
        public final static int ACCOUNT_STATUS_FROZEN=9;

        //account type
        public final static int ACCOUNT_TYPE_PERSONAL=1;
        public final static int ACCOUNT_TYPE_BUSINESS=2;
        
        //transaction type
        public final static int TRANSACTION_TYPE_DEPOSIT=1;
        public final static int TRANSACTION_TYPE_NORMAL=2;
        public final static int TRANSACTION_TYPE_WITHDRAW=3;
        public final static int TRANSACTION_TYPE_REFUND=4;
        public final static int TRANSACTION_TYPE_REWARD=5;
        
        //transaction status
        public final static int TRANSACTION_STATUS_FROZEN=1;
        public final static int TRANSACTION_STATUS_COMPLETED=2;
        public final static int TRANSACTION_STATUS_CANCELLED=3;
        public final static int TRANSACTION_STATUS_RELEASED=4;
        public final static int TRANSACTION_STATUS_ABORTED=5;
        public final static int TRANSACTION_STATUS_FAILED=6;
        
        //event status
        public final static int EVENT_STATUS_OPEN=1;
        public final static int EVENT_STATUS_INPROGRESS=2;
        public final static int EVENT_STATUS_CLOSED=3;
        public final static int EVENT_STATUS_COMPLETED=3;
        
        //event apis
        public final static String API_EVENT_METHOD_CREATE="api.event.create";
        public final static String API_EVENT_METHOD_DEPOSIT="api.event.deposit";
        public final static String API_EVENT_METHOD_RELEASE="api.event.release";
        public final static String API_EVENT_METHOD_REWARD="api.event.reward";        
        public final static String API_EVENT_METHOD_CLOSE="api.event.close";
        public final static String API_EVENT_METHOD_SEARCH="api.event.search";
    }
    
    /**
     * A HashMap of string values whose field overloads store each value's text form; a later call
     * with the same key replaces the earlier value. The private constructor means instances come
     * only from create. Because the class extends HashMap, billSearch and transactionSearch can
     * putAll it straight into the request map.
     */
    public static class SearchBuilder extends HashMap<String,String>{
		private static final long serialVersionUID = -9123594836221566871L;

		private SearchBuilder() {
			// Default paging of start 0 and limit 10. create overwrites these keys right away with
			// its own arguments.
			limit(0, 10);
		}

		public SearchBuilder orderBy(String orderBy, boolean desc) {
			field(Consts.SEARCH_FIELD_ORDER_BY, orderBy);
			// The descending flag is stored as "true" or "false" through the boolean overload.
			field(Consts.SEARCH_FIELD_ORDER_DESC, desc);
	    	return this;
	    }

		public SearchBuilder field(String key, boolean value){
			put(key, String.valueOf(value));
			return this;
		}
	
		/**
		 * Entry point for building a search. The pageStart and pageLimit values replace the
		 * constructor's defaults under the same keys.
		 */
		public static SearchBuilder create(int pageStart,int pageLimit){
			SearchBuilder builder=new SearchBuilder();
			builder.limit(pageStart, pageLimit);
			return builder;
		}
		
		public SearchBuilder field(String key, Date value){
			// Uses the same pattern as the request timestamp, so date filters and timestamps share
			// one text format.
			put(key, DateUtil.toString(value));
			return this;
		}
		
		public SearchBuilder field(String key, String value){
			put(key, value);
			return this;
		}
		
		public SearchBuilder field(String key, int value){
			put(key, String.valueOf(value));
			return this;
		}
		
		public SearchBuilder field(String key, double value){
			put(key, String.valueOf(value));
			return this;
		}
		
		public SearchBuilder field(String key, Object value){
			// Takes any other type and stores String.valueOf of it, which is the object's toString
			// result.
			put(key, String.valueOf(value));
			return this;
		}
		
		/**
		 * Writes both paging keys through the int overload, so calling it again just replaces the
		 * earlier paging.
		 */
		public SearchBuilder limit(int pageStart, int pageLimit){
			field(Consts.SEARCH_FIELD_PAGE_START,pageStart);
			field(Consts.SEARCH_FIELD_PAGE_LIMIT,pageLimit);
			return this;
		}
    }

    public static class DateUtil {
    	/**
    	 * One formatter is shared by every caller. SimpleDateFormat keeps mutable state, so both
    	 * methods are synchronized on the class to serialize access to it.
    	 */
    	static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	
		public static synchronized Date parseFromString(String strDate){
			try {
				// Returns null when the text does not start with a parsable date, after printing
				// the stack trace. SimpleDateFormat.parse reads from the start of the string and
				// can ignore trailing text.
				return sdf.parse(strDate);
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		public static synchronized String toString(Date date){
			return sdf.format(date);
		}
    }

    /**
     * Thin wrapper that turns RSACoder's raw signatures into Base64 text and back. sign throws
     * GeneralSecurityException, while verify catches it and returns false.
     */
    static class RSADigitalSigner{
        public RSADigitalSigner() {
        }

        public byte[] sign(byte[] data, String privateKey) throws GeneralSecurityException {
            return RSACoder.sign(data, privateKey);
        }

        public String sign(String data,String privateKey) throws GeneralSecurityException{
            try {
                // The data is encoded as UTF-8 before signing, so the server must hash the same
                // UTF-8 bytes of the joined parameter text.
                return Base64Coder.encrypt(sign(data.getBytes("UTF-8"), privateKey));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }

        public boolean verify(byte[] signed, byte[] data, String publicKey) {
            try {
                // RSACoder.verify takes data first and signature last, the reverse of this
                // method's parameter order. Any key or signature failure becomes false, with a
                // printed stack trace.
                return RSACoder.verify(data, publicKey, signed);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                return false;
            }
        }

        public boolean verify(String b64RsaSignData, String data, String publicKey) {
            // The signature text is Base64-decoded here; the data string is taken as UTF-8 bytes
            // to match sign.
            byte[] signed = Base64Coder.decrypt(b64RsaSignData);
            return verify(signed, data.getBytes(StandardCharsets.UTF_8), publicKey);
        }
    }

    static abstract class RSACoder {
        public static final String KEY_ALGORITHM = "RSA";
        /**
         * 签名算法
         */
        public static final String SIGNATURE_ALGORITHM = "MD5withRSA";

        public RSACoder() {
        }

        /**
         * 用私钥对信息生成数字签名
         * 
         * @param data
         *            待签名数据
         * @param privateKey
         *            私钥
         * 
         * @return 数字签名
         * @throws GeneralSecurityException
         */
        public static byte[] sign(byte[] data, String privateKey) throws GeneralSecurityException {
            // 解密由base64编码的私钥
            byte[] keyBytes = decryptBASE64(privateKey);
            // 构造PKCS8EncodedKeySpec对象
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
            // KEY_ALGORITHM 指定的加密算法
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            // 取私钥匙对象
            PrivateKey priKey = keyFactory.generatePrivate(pkcs8KeySpec);
            // 用私钥对信息生成数字签名
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            // The key is decoded and parsed anew on each call, with no caching. The resulting
            // signature is as long as the RSA modulus, for example 256 bytes for a 2048-bit key,
            // which Base64 turns into 344 characters.
            signature.initSign(priKey);
            signature.update(data);
            return signature.sign();
        }

        /**
         * 校验数字签名
         * 
         * @param data
         *            被签名的数据
         * @param publicKey
         *            公钥
         * @param sign
         *            base64编码的数字签名
         * 
         * @return 校验成功返回true 失败返回false
         * @throws Exception
         * 
         */
        public static boolean verify(byte[] data, String publicKey, String sign)
                throws Exception {

            // Decodes the Base64 signature and hands it to the byte-array overload.
            return verify(data, publicKey, decryptBASE64(sign));
        }

        /**
         * 校验数字签名
         * 
         * @param data
         *            被签名的数据
         * @param publicKey
         *            公钥
         * @param sign
         *            数字签名
         * 
         * @return 校验成功返回true 失败返回false
         * @throws GeneralSecurityException
         * 
         */
        public static boolean verify(byte[] data, String publicKey, byte[] sign)
                throws GeneralSecurityException {
            // 解密由base64编码的公钥
            byte[] keyBytes = decryptBASE64(publicKey);
            // 构造X509EncodedKeySpec对象
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            // KEY_ALGORITHM 指定的加密算法
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);

            // 取公钥匙对象
            PublicKey pubKey = keyFactory.generatePublic(keySpec);

            // Uses the same MD5withRSA algorithm as sign, so only signatures made by sign with the
            // matching private key verify.
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(pubKey);
            signature.update(data);

            // 验证签名是否正常
            return signature.verify(sign);
        }

        /**
         * 用私钥解密
         * 
         * @param encryptedData
         *            经过encryptByPublicKey()加密返回的byte数据
         * @param privateKey
         *            私钥
         * 
         * @return 解密后的数据
         * @throws Exception
         */
        private static byte[] decryptByPrivateKey(byte[] encryptedData,
                String privateKey) throws Exception {
            // 对密钥解密
            byte[] keyBytes = decryptBASE64(privateKey);

            // 取得私钥
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            PrivateKey privateK = keyFactory.generatePrivate(pkcs8KeySpec);

            // 对数据解密
            Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
            // The transformation is just "RSA" (the key factory's algorithm name), so padding and
            // mode are the security provider's defaults for that name. encryptByPublicKey uses the
            // same choice, so the two stay paired.
            cipher.init(Cipher.DECRYPT_MODE, privateK);

            return cipher.doFinal(encryptedData);
        }

        /**
         * 用公钥加密
         * 
         * @param data
         *            待加密数据
         * @param publicKey
         *            公钥
         * 
         * @return 加密后的数据
         * @throws Exception
         */
        private static byte[] encryptByPublicKey(byte[] data, String publicKey)
                throws Exception {
            // 对公钥解密
            byte[] keyBytes = decryptBASE64(publicKey);

            // 取得公钥
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            PublicKey publicK = keyFactory.generatePublic(x509KeySpec);

            // 对数据加密
            Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
            // Each call encrypts one chunk. The chunk must fit within the provider's RSA input
            // limit for the key size, or doFinal throws.
            cipher.init(Cipher.ENCRYPT_MODE, publicK);
            return cipher.doFinal(data);
        }

        /**
         * 分段加密，每段密文前写入4字节长度
         */
        public static byte[] encrypt(byte[] data, String publicKey,
                int splitSize) throws Exception {
            // splitSize must be above zero, because sr advances by it on each pass. With 250 bytes
            // and a splitSize of 117, the chunks are 117, 117 and 16 bytes. Each chunk becomes one
            // ciphertext of modulus length (256 bytes for a 2048-bit key) after a 4-byte
            // big-endian length, so the output is 3 × 260 = 780 bytes. Empty input gives an empty
            // array.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int sr = 0;
            int len = data.length;
            ByteBuffer buf = ByteBuffer.wrap(data);

            while (sr < len) {

                // Only the last chunk can be shorter than splitSize; Math.min keeps buf.get from
                // reading past the end.
                byte[] chunk = new byte[Math.min(splitSize, len - sr)];
                buf.get(chunk);
                byte[] encrypt = encryptByPublicKey(chunk, publicKey);
                byte[] lengthBytes = intToByteArray(encrypt.length);
                bout.write(lengthBytes);
                bout.write(encrypt);
                // sr may pass len on the last pass; the loop condition then ends the loop.
                sr += splitSize;
            }
            return bout.toByteArray();
        }

        /**
         * 分段解密
         * 
         * @param encryptedData
         * @param privateKey
         * @return
         * @throws IOException
         * @throws Exception
         */
        public static byte[] decrypt(byte[] encryptedData, String privateKey)
                throws IOException, Exception {
            // Reverses encrypt: it reads a 4-byte big-endian length, then that many ciphertext
            // bytes, decrypts them and appends the plaintext, until the buffer is used up. Input
            // not laid out this way makes ByteBuffer.get throw a BufferUnderflowException, or
            // makes the cipher reject the block.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ByteBuffer buf = ByteBuffer.wrap(encryptedData);

            // Ends only when the buffer position reaches the exact end of the array, which happens
            // when the length prefixes add up to the array's size.
            while (buf.position() < encryptedData.length) {

                byte[] b = new byte[4];
                buf.get(b);
                int len = byteArrayToInt(b);
                byte[] enc = new byte[len];
                buf.get(enc);
                byte[] dec = decryptByPrivateKey(enc, privateKey);

                bout.write(dec);
            }
            return bout.toByteArray();

        }

        /**
         * Reads the 4 bytes big-endian, so {0,0,1,4} gives 260. An array of any other length
         * returns 0.
         */
        private final static int byteArrayToInt(byte[] b) {
            if (b.length != 4)
                return 0;
            // 按大端序把4个字节拼成int
            int s = 0;

            for (int i = 0; i < b.length; i++) {
                int off = 3 - i;
                // Masking with 0xFF stops a negative byte from spreading its sign bits. Without
                // the mask, 0x80 would add -128 instead of 128 shifted into place.
                s = s + ((b[i] & 0x000000FF) << (8 * off));

            }
            return s;

        }

        /**
         * BASE64解密
         * 
         * @param key
         * @return
         */
        public static byte[] decryptBASE64(String key) {
            return Base64Coder.decrypt(key);
        }

        /**
         * BASE64编码
         * 
         * @param key
         * @return
         */
        public static String encryptBASE64(byte[] key) {
            return Base64Coder.encrypt(key);
        }

        /**
         * Writes the value big-endian, most significant byte first, so 260 becomes {0,0,1,4}.
         * byteArrayToInt reverses it.
         */
        private final static byte[] intToByteArray(int value) {
            byte[] b = new byte[4];
            b[0] = (byte) (value >>> 24);
            b[1] = (byte) (value >>> 16);
            b[2] = (byte) (value >>> 8);
            b[3] = (byte) (value);

            return b;
        }
    }

    static class Base64Coder {

        public Base64Coder() {
        }

        public static byte[] decrypt(String bs) {
            return decode(bs);
        }

        public static String encrypt(byte data[]) {
            return encode(data);
        }

        /**
         * Decode table indexed by ASCII code: it holds each Base64 character's 6-bit value, and -1
         * marks a character outside the alphabet.
         */
        private final static byte base64Alphabet[] = new byte[128];
        /**
         * Encode table mapping a 6-bit value (0–63) to its character, the reverse of
         * base64Alphabet.
         */
        private final static char lookUpBase64Alphabet[] = new char[64];
        private static final int FOURBYTE = 4;
        private static final int SIXTEENBIT = 16;
        private static final int EIGHTBIT = 8;
        /**
         * Used as the 0x80 mask to test a byte's top bit, which marks a negative value.
         */
        private static final int SIGN = -128;
        private static final char PAD = '=';
        private static final int BASELENGTH = 128;
        private static final int LOOKUPLENGTH = 64;
        private static final int TWENTYFOURBITGROUP = 24;
        private static final boolean fDebug = false;
        static {
            int i;
            // Every code starts as invalid; only the alphabet characters are filled in below.
            for (i = 0; i < BASELENGTH; i++)
                base64Alphabet[i] = -1;

            // 'A'–'Z' (65–90) map to 0–25.
            for (i = 90; i >= 65; i--)
                //减法 65
                base64Alphabet[i] = (byte) (i - 65);

            for (i = 122; i >= 97; i--)
                //减法 71
                base64Alphabet[i] = (byte) (i - 97 + 26);

            // '0'–'9' (48–57) map to 52–61.
            for (i = 57; i >= 48; i--)
                //加法 4
                base64Alphabet[i] = (byte) (i - 48 + 52);

            // '+' (43) is 62 and '/' (47) is 63, the standard alphabet, not the URL-safe one.
            base64Alphabet[43] = 62;
            base64Alphabet[47] = 63;

            for (i = 0; i <= 25; i++)
                lookUpBase64Alphabet[i] = (char) ('A' + i);

            int j = 0;
            // Fills slots 26–51 with 'a'–'z'; j counts the letters while i walks the slots.
            for (i = 26; j <= 25; i++) {
                lookUpBase64Alphabet[i] = (char) ('a' + j);
                j++;
            }

            j = 0;
            for (i = 52; j <= 9; i++) {
                lookUpBase64Alphabet[i] = (char) ('0' + j);
                j++;
            }

            lookUpBase64Alphabet[62] = '+';
            lookUpBase64Alphabet[63] = '/';

        }
    
        private static boolean isData(char c) {
        	// The c < 128 test keeps a non-ASCII character from indexing past the 128-entry table.
        	return c < 128 && base64Alphabet[c] != -1;
        }
        
        /**
         * Encodes 3 bytes into 4 characters. "Man" (77, 97, 110) gives the values 19, 22, 5 and
         * 46, which is "TWFu". Null input returns null, and an empty array returns "".
         */
        protected static String encode(byte pArray[]) {
            if (pArray == null)
                return null;
            int lengthDataBits = pArray.length * EIGHTBIT;
            if (lengthDataBits == 0)
                return "";
            char resultArray[] = null;
            int fewerThan24bits = lengthDataBits % TWENTYFOURBITGROUP;
            int numberTriplets = lengthDataBits / TWENTYFOURBITGROUP;
            // Output length is 4 × ceil(n/3). For 5 bytes, 40 bits leave 16 over 24, so one full
            // group plus one padded group gives 8 characters.
            resultArray = new char[(fewerThan24bits != 0 ? numberTriplets + 1 : numberTriplets) * FOURBYTE];
            int dataIndex = 0;
            int encodedIndex = 0;
            for (; numberTriplets > 0; numberTriplets--) {
                byte first = pArray[dataIndex++];
                byte second = pArray[dataIndex++];
                byte third = pArray[dataIndex++];
                byte low4 = (byte) (second & 15);
                byte low2 = (byte) (first & 3);
                // 负数右移后清掉符号扩展出的高位
                byte val1 = ((first & SIGN) != 0 ? (byte) ((first) >> 2 ^ 192) : (byte) ((first) >> 2));
                byte val2 = ((second & SIGN) != 0 ? (byte) ((second) >> 4 ^ 240) : (byte) ((second) >> 4));
                byte val3 = ((third & SIGN) != 0 ? (byte) ((third) >> 6 ^ 252) : (byte) ((third) >> 6));
                resultArray[encodedIndex++] = lookUpBase64Alphabet[val1];
                // The second character joins first's low 2 bits, moved up by 4, with second's high
                // 4 bits. For "Man" that is (1 << 4) | 6 = 22, which is 'W'.
                resultArray[encodedIndex++] = lookUpBase64Alphabet[val2 | (low2 << 4)];
                resultArray[encodedIndex++] = lookUpBase64Alphabet[(low4 << 2) | val3];
                resultArray[encodedIndex++] = lookUpBase64Alphabet[third & 63];
            }

            // One leftover byte gives two characters and "==". For the byte 77, the values are 19
            // and 1 << 4 = 16, so the output is "TQ==".
            if (fewerThan24bits == EIGHTBIT) {
                byte first = pArray[dataIndex];
                byte val1 = (byte) (((first & SIGN) != 0 ? (byte) ((first) >> 2 ^ 192) : (byte) ((first) >> 2)) & 63);
                byte low2 = (byte) (first & 3);
                resultArray[encodedIndex++] = lookUpBase64Alphabet[val1];
                resultArray[encodedIndex++] = lookUpBase64Alphabet[low2 << 4];
                resultArray[encodedIndex++] = PAD;
                resultArray[encodedIndex++] = PAD;
            } else if (fewerThan24bits == SIXTEENBIT) {
                byte first = pArray[dataIndex];
                byte second = pArray[dataIndex + 1];
                byte low4 = (byte) (second & 15);
                byte low2 = (byte) (first & 3);
                byte val1 = ((first & SIGN) != 0 ? (byte) ((first) >> 2 ^ 192) : (byte) ((first) >> 2));
                byte val2 = ((second & SIGN) != 0 ? (byte) ((second) >> 4 ^ 240) : (byte) ((second) >> 4));
                resultArray[encodedIndex++] = lookUpBase64Alphabet[val1];
                resultArray[encodedIndex++] = lookUpBase64Alphabet[val2 | (low2 << 4)];
                resultArray[encodedIndex++] = lookUpBase64Alphabet[low4 << 2];
                resultArray[encodedIndex++] = PAD;
            }
            return new String(resultArray);
        }

        /**
         * Returns null for null input, for a length that is not a multiple of 4 after whitespace
         * is removed, for any character outside the alphabet, and for padding bits that are not
         * zero. Input that is only whitespace decodes to an empty array.
         */
        protected static byte[] decode(String data) {
            if (data == null)
                return null;
            char chars[] = data.toCharArray();
            // Spaces, tabs, CR and LF are squeezed out of the char array in place, so wrapped
            // Base64 lines decode.
            int len = removeWhiteSpace(chars);
            //不是4的倍数
            if (len % FOURBYTE != 0)
                return null;
            int bytes = len / FOURBYTE;
            if (bytes == 0)
                return new byte[0];
            // Sized as if the last group had no padding; the padded cases below copy into a
            // shorter array.
            byte decodedData[] = new byte[bytes * 3];
            int i = 0;
            int dataIndex = 0;
            int encodedIndex = 0;

            // Every group except the last is handled here, and "=" is rejected in them, so padding
            // is accepted only at the very end.
            for (i = 0; i < bytes - 1; i++) {
                char char1 = chars[dataIndex++];
                //非Base64字符则失败
                if (!isData(char1))
                    return null;
                char char2 = chars[dataIndex++];
                if (!isData(char2))
                    return null;
                char char3 = chars[dataIndex++];
                if (!isData(char3))
                    return null;
                char char4 = chars[dataIndex++];
                if (!isData(char4))
                    return null;
                byte d1 = base64Alphabet[char1];
                byte d2 = base64Alphabet[char2];
                byte d3 = base64Alphabet[char3];
                byte d4 = base64Alphabet[char4];
                // The 6-bit values d1–d4 are rebuilt into three bytes: d1's 6 bits with d2's top
                // 2, then d2's low 4 with d3's top 4, then d3's low 2 with d4.
                decodedData[encodedIndex++] = (byte) (d1 << 2 | d2 >> 4);
                decodedData[encodedIndex++] = (byte) ((d2 & 15) << 4 | d3 >> 2 & 15);
                decodedData[encodedIndex++] = (byte) (d3 << 6 | d4);
            }

            int trailingChars;
            // The last group's first two characters must always be data; only the third and fourth
            // may be "=".
            char char1 = chars[dataIndex++];
            if (!isData(char1))
                return null;
            char char2 = chars[dataIndex++];
            if (!isData(char2))
                return null;
            char char3 = chars[dataIndex++];
            char char4 = chars[dataIndex++];
            trailingChars = 0;
            // Counts "=" in the last two places. "=X" counts as one, and case 1 then rejects it
            // because the third character is not data.
            if (isPad(char3))
                trailingChars++;
            if (isPad(char4))
                trailingChars++;
            byte d1 = base64Alphabet[char1];
            byte d2 = base64Alphabet[char2];
            switch (trailingChars) {
            case 0:
                if (!isData(char3))
                    return null;
                if (!isData(char4)) {
                    return null;
                } else {
                    byte d3 = base64Alphabet[char3];
                    byte d4 = base64Alphabet[char4];
                    decodedData[encodedIndex++] = (byte) (d1 << 2 | d2 >> 4);
                    decodedData[encodedIndex++] = (byte) ((d2 & 15) << 4 | d3 >> 2 & 15);
                    decodedData[encodedIndex++] = (byte) (d4 | d3 << 6);
                    break;
                }

            case 1:
                byte d3 = base64Alphabet[char3];
                if (!isData(char3))
                    return null;
                // With one pad, d3's low 2 bits carry no output and must be zero. A non-zero value
                // means a non-canonical encoding and gives null.
                if ((d3 & 3) != 0)
                    return null;
                // Two decoded bytes from the last group, so the result is (groups − 1) × 3 + 2
                // bytes long.
                byte bytes2[] = new byte[(bytes - 1) * 3 + 2];
                System.arraycopy(decodedData, 0, bytes2, 0, (bytes - 1) * 3);
                bytes2[encodedIndex++] = (byte) (d1 << 2 | d2 >> 4);
                bytes2[encodedIndex++] = (byte) ((d2 & 15) << 4 | d3 >> 2 & 15);
                return bytes2;

            case 2:
                if (!isData(char1))
                    return null;
                if (!isData(char2)) {
                    return null;
                } else {
                    // With two pads, only d2's top 2 bits are used. For "TQ==", d2 is 16, 16 & 15
                    // is 0, and the byte is (19 << 2) | 1 = 77.
                    if ((d2 & 15) != 0)
                        return null;
                    byte bytes1[] = new byte[(bytes - 1) * 3 + 1];
                    System.arraycopy(decodedData, 0, bytes1, 0, (bytes - 1) * 3);
                    bytes1[encodedIndex++] = (byte) (d1 << 2 | d2 >> 4);
                    return bytes1;
                }

            default:
                return null;
            }
            return decodedData;
        }

        /**
         * Compacts the array in place and returns the new logical length; entries past that length
         * are left as they were and are ignored by decode.
         */
        private static int removeWhiteSpace(char data[]) {
            if (data == null)
                return 0;
            int newSize = 0;
            int len = data.length;
            for (int i = 0; i < len; i++)
                if (!isWhiteSpace(data[i]))
                    data[newSize++] = data[i];

            return newSize;
        }
        
        private static boolean isPad(char octect) {
            return octect == PAD;
        }
        
        private static boolean isWhiteSpace(char octect) {
            // Whitespace here means only space (32), CR (13), LF (10) and tab (9); any other
            // character counts as content.
            return octect == 32 || octect == 13 || octect == 10 || octect == 9;
        }

    }

}
