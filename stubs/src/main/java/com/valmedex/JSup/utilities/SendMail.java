package com.valmedex.JSup.utilities;

import com.valmedex.JSup.Main;
import com.valmedex.email.EmailToSend;

import java.util.Properties;

import javax.mail.MessagingException;

/**
 * Plain stand-in for the host application's mail sender: it hands the mail on to the project's
 * EmailToSend, which sends it through javax.mail to the given SMTP server.
 */
public class SendMail
{
	/**
	 * Sends one mail at once.
	 *
	 * @param smtpServer "host[:port]"; null: the system property mail.smtp.host
	 * @param toCsv comma-separated recipients
	 * @param expireMs how long, from now, the mail may still be sent
	 * @return true if sent
	 * @throws MessagingException if the first try fails
	 */
	public static boolean sendMail(String smtpServer,String sender,String toCsv,String cc,String bcc,
			String subject,String body,boolean html,Properties headers,long expireMs) throws MessagingException
	{
		return new EmailToSend(smtpServer,sender,toCsv,cc,bcc,subject,body,html,headers,Main.currentTimeMillis()+expireMs).send();
	}
}
