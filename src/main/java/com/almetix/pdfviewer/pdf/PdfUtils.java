/*
 * Static helpers for seal handling in a PDF viewer. They open documents through KGPdfHummer for
 * reading, writing or signing, and find the seal or signature annotation under a clicked point.
 * They also decode the seal metadata in an annotation's property stream into a JSONObject, post
 * IMsgServer packets to a server, and recompute a seal's document hash to compare it with the
 * stored one. sendPacktToServer writes the server's reply back into the same IMsgServer it sends,
 * so callers read results from that object afterwards.
 */
package com.almetix.pdfviewer.pdf;

import com.KGitextpdf.text.DocumentException;
import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.PRStream;
import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfIndirectReference;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfNumber;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfString;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.IMsgServer;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;
import com.almetix.pdf.utils.HashPDFDoc10;
import com.almetix.pdf.utils.KGPdfUtils;
import com.almetix.pdfviewer.Contants;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.kg.bouncycastle.crypto.engines.RC4Engine;
import org.kg.bouncycastle.crypto.params.KeyParameter;
import org.kg.bouncycastle.util.encoders.Hex;

public class PdfUtils {
	
	/**
	 * 获取pdf输出流
	 * @param fileName   需要操作的pdf文件路径，如果为null，使用inputStream参数
	 * @param inputStream  输入流
	 * @param outputStream 输出流
	 * @param docpwd 文档打开密码
	 * @return
	 * @throws IOException
	 * @throws DocumentException
	 */
	public static KGPdfHummer getPdfHummer(String fileName ,InputStream inputStream,OutputStream outputStream,String docpwd) throws IOException, DocumentException{
		KGPdfHummer pdfHummer = null;
		byte[] open = null;
		// A null or empty password becomes null, not an empty array; otherwise its UTF-8 bytes are
		// passed on. The other open helpers repeat this rule.
		if(docpwd !=null && docpwd.length()>0){
			open = docpwd.getBytes("UTF-8");
		}
		// A non-null fileName wins even when inputStream is also given, and the stream is then
		// ignored.
		if(fileName!=null){			
			pdfHummer = KGPdfHummer.createInstance(fileName, open,true,outputStream,true);
		}else{
			pdfHummer = KGPdfHummer.createInstance(inputStream, open,outputStream,true);
		}
		return pdfHummer;
	}
	/**
	 * Same as getPdfHummer, except that both createInstance calls get false instead of true as
	 * their last argument.
	 */
	public static KGPdfHummer getPdfHummerOfdqzqRead(String fileName ,InputStream inputStream,OutputStream outputStream,String docpwd) throws IOException, DocumentException{
		KGPdfHummer pdfHummer = null;
		byte[] open = null;
		if(docpwd !=null && docpwd.length()>0){
			open = docpwd.getBytes("UTF-8");
		}
		if(fileName!=null){	
			pdfHummer = KGPdfHummer.createInstance(fileName, open,true,outputStream,false);
		}else{
			pdfHummer = KGPdfHummer.createInstance(inputStream, open,outputStream,false);
		}
		return pdfHummer;
	}
	
	/**
	 * 获取pdf输入流
	 * @param fileName   需要操作的pdf文件路径，如果为null，使用inputStream参数
	 * @param inputStream  输入流
	 * @param docpwd 文档打开密码
	 * @return
	 * @throws IOException
	 * @throws DocumentException
	 */
	public static KGPdfHummer getPdfHummerOfRead(String fileName,InputStream inputStream,String docpwd) throws IOException, DocumentException{
		byte[] open = null;
		if(docpwd !=null && docpwd.length()>0){
			open = docpwd.getBytes("UTF-8");
		}
		KGPdfHummer pdfHummer = null;
		// The file path again takes priority over the stream; no OutputStream is passed to the
		// factory in this variant.
		if(fileName != null){			
			pdfHummer = KGPdfHummer.createInstance(fileName, open,true);
		}else{
			pdfHummer = KGPdfHummer.createInstance(inputStream, open);
		}
		return pdfHummer;
	}
	
	/**
	 * 获取pdf可用于签名的输出流
	 * @param fileName   需要操作的pdf文件路径，如果为null，使用inputStream参数
	 * @param inputStream  输入流
	 * @param outputStream 输出流
	 * @param docpwd 文档打开密码
	 * @return
	 * @throws IOException
	 * @throws DocumentException
	 */
	public static KGPdfHummer getPdfHummerOfSig(String fileName,InputStream inputStream,OutputStream outputStream,String docpwd) throws IOException, DocumentException{
		
		byte[] open = null;
		if(docpwd !=null && docpwd.length()>0){
			open = docpwd.getBytes("UTF-8");
		}
		KGPdfHummer pdfHummer = null;
		// The signing factories also get the directory named by Contants.USER_TMP, besides the
		// output stream.
		File tmpDic = new File(Contants.USER_TMP);
		if(fileName != null){			
			pdfHummer = KGPdfHummer.createSignature(fileName, open,true,outputStream,tmpDic,true);
		}else{
			pdfHummer = KGPdfHummer.createSignature(inputStream, open,outputStream,tmpDic,true);
		}
		return pdfHummer;
	}
	
	/**
	 * 关闭流
	 * @param closeable
	 */
	public static void close(Closeable closeable){
		// Null is ignored and any IOException from close is swallowed, so a close failure in a
		// finally block does not propagate.
		try {
			if(closeable != null){				
				closeable.close();
			}
		} catch (IOException e) {
			
		}
	}

	/**
	 * 获取当前坐标位置的注释字典
	 * @param pdfReader
	 * @return
	 */
	public static Map<String, Object> getPdfDictionaryOfXY(PdfReader pdfReader,int page,float imgX,float imgY) {
		Map<String, Object> retMap = null;
		
		// The click point has y measured downward from the top; subtracting it from the rotated
		// page height moves it into PDF user space, where y grows upward. Example: height 842 and
		// imgY 100 give y = 742.
		Rectangle pageRect = pdfReader.getPageSizeWithRotation(page);
		float x = imgX;
		float y = pageRect.getHeight() - imgY;
		
		
		PdfDictionary pageDic = pdfReader.getPageN(page);
		
		int pageRotation = pdfReader.getPageRotation(page);
		// 当页面需要旋转时的计算获取
		if(pageRotation == 90) {
			x = imgY;
			y = imgX;
		} else if(pageRotation == 180) {
			x = pageRect.getWidth() - x;
			y = imgY;
		} else if(pageRotation == 270) {
			x = y;
			y = pageRect.getWidth() - imgX;
		}
		
		PdfArray annots = pageDic.getAsArray(PdfName.ANNOTS);
		if(annots != null) {
			// Scans from last to first, so where annotations overlap, the one later in the Annots
			// array is matched first.
			for(int i = annots.size() - 1; i >= 0 ; i--){
				PdfDictionary annot = annots.getAsDict(i);
				
				PdfName subtype = annot.getAsName(PdfName.SUBTYPE);
				PdfName ft = annot.getAsName(PdfName.FT);
				
				// Only seal annotations, or widget annotations whose field type is Sig, are
				// hit-tested.
				if ((KGElectronicSealName.SEAL.equals(subtype)) || (PdfName.WIDGET.equals(subtype) && PdfName.SIG.equals(ft))){
					PdfArray pdfArray = annot.getAsArray(PdfName.RECT);
					Rectangle rectangle = new Rectangle(pdfArray.getAsNumber(0).floatValue(), pdfArray.getAsNumber(1).floatValue(),
									pdfArray.getAsNumber(2).floatValue(), pdfArray.getAsNumber(3).floatValue());
					// normalize orders the corners so the containment test below works whichever
					// corner Rect lists first.
					rectangle.normalize();

					// Edges count as inside. On a hit the map holds the Annots index under idx and
					// the dictionary under annot; with no hit, or no Annots array, null is
					// returned.
					if (x >= rectangle.getLeft() && x <= rectangle.getRight() && y >= rectangle.getBottom() && y <= rectangle.getTop()){
						retMap = new HashMap<String, Object>();
						retMap.put("idx", i);
						retMap.put("annot", annot);
						break;
					}
				}
			}
		}
		return retMap;
	}
	
	/**
	 * 解析印章数据信息
	 * @param kgProperty
	 * @return
	 */
    public static JSONObject parseKgProperty(PRStream kgProperty) throws IOException, org.dom4j.DocumentException{
		JSONObject sealObj = new JSONObject();
		// The raw stream is Base64 text in a custom alphabet; it decodes to RC4 ciphertext under a
		// fixed key, and the plaintext is UTF-8 with a prefix before the XML.
		byte[] data = PdfReader.getStreamBytes(kgProperty);
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
		data = base64.decode(new String(data));
		
		RC4Engine rc4Engine = new RC4Engine();
		KeyParameter keyParams = new KeyParameter("www.vendor.example".getBytes());
		// For RC4 the direction flag does not change the output, because encryption and decryption
		// apply the same keystream.
		rc4Engine.init(false, keyParams);
		
		byte[] temp = new byte[data.length];
		rc4Engine.processBytes(data, 0, data.length, temp, 0);
		rc4Engine.reset();
		// 跳过解密结果前39个字符的前缀，其后为XML
		String keypProperty = new String(temp,"UTF-8").substring(39);
		// All six elements below must exist. selectSingleNode returns null for a missing path, and
		// getText on null throws NullPointerException. createTime is always an empty string.
		Document document = DocumentHelper.parseText(keypProperty);
		String appName = document.selectSingleNode("/KGSignaturePDF/SignatureApp").getText();//签名当前使用的应用
		String keySN = document.selectSingleNode("/KGSignaturePDF/SignatureKeySN").getText();//签名当前使用的证书序列号
		String userName = document.selectSingleNode("/KGSignaturePDF/SignatureUser").getText();//签名用户
		String unitName = document.selectSingleNode("/KGSignaturePDF/SignatureUnit").getText();//签名人所在单位
		String signSN = document.selectSingleNode("/KGSignaturePDF/SignatureSN").getText();// 印章编号
		String signName = document.selectSingleNode("/KGSignaturePDF/SignatureName").getText();// 印章名称
		sealObj.put("appName", appName);
		sealObj.put("keySN", keySN);
		sealObj.put("userName", userName);
		sealObj.put("unitName", unitName);
		sealObj.put("signSN", signSN);
		sealObj.put("signName", signName);
		sealObj.put("createTime", "");
		return sealObj;
	}
    
    /**
     * 解析isp数据信息
     * @param isp
     * @return
     */
    public static JSONObject parseISP(PRStream isp) throws IOException, org.dom4j.DocumentException{
		JSONObject sealObj = new JSONObject();
		byte[] data = PdfReader.getStreamBytes(isp);
		
		KGBase64 base64 = new KGBase64();
		// Unlike parseKgProperty, this uses the default KGBase64 alphabet with no cipher and reads
		// the text as GBK.
		String ispstr = new String(base64.decode(new String(data)),"GBK");
		// Pairs are separated by ';' and split at their first colon, so values may contain colons.
		// A later duplicate key overwrites an earlier one, and a pair with no colon makes
		// substring throw. Example: SignatureSN:A1;SignatureUser:U gives {SignatureSN=A1,
		// SignatureUser=U}.
		String[] ispArray = ispstr.split(";");
		Map<String, String> map = new HashMap<String, String>();
		for(String kv : ispArray) {
			int idx = kv.indexOf(':');
			map.put(kv.substring(0, idx), kv.substring(idx + 1));
		}

		// Produces the same six keys as parseKgProperty; a key absent from the data comes out as
		// null, and appName gets a fixed prefix.
		sealObj.put("appName", "iWebPDF 2015+ " + map.get("SignatureApp"));
		sealObj.put("keySN", map.get("SignatureKeySN"));
		sealObj.put("userName", map.get("SignatureUser"));
		sealObj.put("unitName", map.get("SignatureUnit"));
		sealObj.put("signSN", map.get("SignatureSN"));
		sealObj.put("signName", map.get("SignatureName"));
		sealObj.put("createTime", "");

		return sealObj;
	}
    
    /**
     * 向服务器发送数据包
     * @param url
     * @param msgServer
     */
    public static void sendPacktToServer(String url,IMsgServer msgServer){
		OutputStream fos = null;
		// DBSTEP is set before MsgVariant() serializes the request body.
		msgServer.SetMsgByName("DBSTEP","DBSTEP");
		HttpURLConnection connection =null;
		try {
			URL u = new URL(url);
			connection = (HttpURLConnection)u.openConnection();
			connection.setRequestMethod("POST");      
			connection.setDoOutput(true);
			// Connecting and reading each time out after 10 seconds; a timeout arrives as an
			// IOException and leaves as a RuntimeException.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.connect();
			fos = connection.getOutputStream();
		    	fos.write(msgServer.MsgVariant());
			fos.flush();
			// The whole response is read, then the message text is cleared and replaced by it, so
			// msgServer now carries the server's answer for the caller.
			byte data[] = IOUtils.toByteArray(connection.getInputStream());
			msgServer.MsgTextClear();
			msgServer.MsgVariant(data);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}finally{
			try {
				if(fos != null)fos.close();
			} catch (IOException e) {}
			// The connection is released whether or not an exception occurred.
			if(connection != null)connection.disconnect();
		}
	}
    /**
	 * 验证电子印章的有效性
	 * @param annot
	 * @param messageDigest
	 * @param hash
	 * @return
     * @throws IOException 
	 */
    public static JSONObject verifyEletronicSeal(PdfReader pdfReader,PdfDictionary annot, KGMessageDigest messageDigest,String hash) throws IOException{
		String newHash = null;
		String newNewHash = null;
		boolean effectiveness=false;
		JSONObject jObject = new JSONObject();
		PdfDictionary info = annot.getAsDict(PdfName.INFO);
		// The seal's Info dictionary and its PROVERSION number must be present; the version
		// decides which hash scheme is recomputed.
		PdfNumber proversion = info.getAsNumber(KGElectronicSealName.PROVERSION);//判断印章版本
		if(proversion.intValue()==10){
			PdfString oldNewHash = info.getAsString(KGElectronicSealName.NEWHASH);
			// The same refsMap goes first to getHash and then to the KGFLAGS branch of
			// calc10NewHash, so the document hash must be computed before newNewHash.
			LinkedHashMap<Integer,PdfIndirectReference> refsMap = new LinkedHashMap<>();
			newHash = HashPDFDoc10.getHash(pdfReader,messageDigest,false,refsMap);
			// A stored NEWHASH is compared with a second hash that combines the annotation with
			// newHash; whether Info carries KGFLAGS picks the calc10NewHash overload.
			if(oldNewHash!=null){//如果NEWHASH存在，重新计算后比较
				if(info.getAsNumber(KGElectronicSealName.KGFLAGS)==null){
					newNewHash = KGPdfUtils.calc10NewHash(annot, newHash,messageDigest);
				}else{
					newNewHash = KGPdfUtils.calc10NewHash(pdfReader, annot, newHash, messageDigest, true, refsMap);
				}
				if(newNewHash.equals(oldNewHash.toString()))effectiveness = true;
			}else{//如果NEWHASH不存在，直接比较hash
				if(hash.equals(newHash))effectiveness = true;
			}
			
		}else{
			// Other versions compare hash with the lowercase hex string from Hex.encode, so hash
			// must be lowercase hex to match.
			byte hash1[] = KGPdfUtils.calculatePdfHash4Elec(pdfReader, messageDigest);//得到文档Hash
			newHash = new String(Hex.encode(hash1));
			if(hash.equals(newHash))effectiveness = true;
		}
		jObject.put("effectiveness", effectiveness);
		// new_hash reports the recomputed document hash, never newNewHash.
		jObject.put("new_hash", newHash);
		return jObject;
	}
}
