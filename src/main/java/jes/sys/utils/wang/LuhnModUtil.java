/*
 * Computes single check digits for two identifier formats using mod-10 schemes. getVerifyCodeWd
 * adds letter values separately and doubles digits at even indexes counted from the left.
 * getVerifyCodeZcd walks from the right, doubling odd positions and valuing letters by alphabet
 * index. Both are static and keep no state, and each returns 0 to 9, the amount that lifts the
 * weighted sum to the next multiple of ten.
 */
package jes.sys.utils.wang;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* LUHN 模10算法
*
 */
public class LuhnModUtil {
	/**
	 * 大写字母按 字符-64 计入和并从串中去除；剩余数字从左起偶数下标位乘2（两位数时各位相加），
	 * 奇数下标位直接相加，返回补足到10的倍数的校验位
	 * @param source 去除字母后最多16位数字
	 * @return int
	 */
	public static int getVerifyCodeWd(String source){
		Pattern pattern =  Pattern.compile("[A-Z]{1}");
		Matcher matcher = pattern.matcher(source);
		List<String> list = new ArrayList<String>();
		while (matcher.find()) {
			list.add(matcher.group());
		}
		// Letters are summed as A=1 through Z=26 and removed, so the digit positions below are
		// counted on digits only.
		source = matcher.replaceAll("");
		int checkNum = 6;
		int sum = 0;
		for(String s:list){
			sum+=s.charAt(0)-64;
		}
		// This holds the even-index digits. Eight slots fit up to sixteen digits once letters are
		// removed.
		int[] cardCode = new int[8];

		int start = 0;
		String con = "";
		for(int i = 0;i<source.length(); i++){
			con = source.substring(i, i+1);
			if(i%2==0){// 偶数下标位先存起来，后面乘2
				// Any remaining character that is not a digit makes Integer.valueOf throw
				// NumberFormatException.
				cardCode[start]=Integer.valueOf(con);
				start++;
			}else if(i%2==1){
				sum+=Integer.valueOf(con);
			}
		}

		String s = "";
		for(int i = 0;i<cardCode.length; i++){
			int a = cardCode[i]*2;// 乘2后为两位数时取各位之和
			a = a>=10?
					(s=String.valueOf(a)).length()==1?
							Integer.valueOf(s):
								Integer.valueOf(s.substring(0,1))+Integer.valueOf(s.substring(1,2)):
									a;
							sum+=a;
		}
		if(sum%10==0){
			checkNum = 0;
		}else{
			// Worked example: "A12" gives A=1, plus 2 at odd index 1, plus 1×2 from index 0, so
			// sum=5 and the check digit is 10-5=5. A sum of 23 would give 30-23=7.
			checkNum = (sum/10+1)*10-sum;
		}
		return checkNum;
	}

	
	
	/**
	 * 证件编号校验符转换算法
	 * @param source 例如：C1091711500055
	 * @return int
	 */
	public static int getVerifyCodeZcd(String source){
		int sum = 0;
		
		
		int a = 0;
		/** 从右往左，字母按 字符-64、数字按 字符-48 取值 */
		char[] codes = source.toCharArray();
		char c;
		int a1 = 0;
		for(int i=1; i<=codes.length; i++){
			// Position i counts from the rightmost character, which is position 1 and is doubled.
			c = codes[codes.length-i];
			if(i%2==1) {// 奇数
				if(c-48>9){// 大写字母
					if((c-64)*2>=10) { // > 9
						sum += ((c - 64)*2)/10+((c - 64)*2)%10;
						a1 = ((c - 64)*2)/10+((c - 64)*2)%10;
					}
					else {
						sum += (c - 64)*2;
						a1 = (c - 64)*2;
					}
				}else { // 0-9
					
					if((c-48)*2>=10) {
						sum += ((c - 48)*2)/10+((c - 48)*2)%10;
						a1 = ((c - 48)*2)/10+((c - 48)*2)%10;
					}
					else {
						sum += (c - 48)*2;
						a1 = (c - 48)*2;
					}
				}
			}else { // 偶数
				// At even positions a letter adds its alphabet index reduced to a digit sum, e.g.
				// Z=26 adds 8, while digits add their own value.
				if(c-48>9){// 大写字母
					if((c-64)*2>=10)
						sum += (c - 64)/10+(c - 64)%10;
					else
						sum += (c - 64);
				}
				else { // 0-9
					sum += (c - 48);
				}
			}
		}
		// For "C1091711500055" the weighted sum is 34, so the result is 10-4=6, the value main
		// prints.
		if((sum)%10==0)
			a1 = 0;
		else
			a1 = 10-(sum)%10;
		
		return a1;
	}
	public static void main(String[] args) {
		System.out.println(LuhnModUtil.getVerifyCodeZcd("C1091711500055"));
	}
}
