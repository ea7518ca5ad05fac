/*
 * Builds two parallel lists of help texts at construction: prepareQuestionData appends sixteen
 * questions and prepareAnswerData appends sixteen answers, so the answer at index i replies to the
 * question at index i. Callers read the pairs through getQuestionList and getAnswerList. Only
 * their order links the two lists, so any insertion, removal or reordering must be made in both
 * methods at the same position.
 */
package in.welrotro.cashboss.model;

import java.util.ArrayList;

public class FAQ
{
	private ArrayList<String> questionList=new ArrayList<String>();
	private ArrayList<String> answerList = new ArrayList<String>();
	
	/**
	 * Each instance fills its own lists. The two prepare calls are independent, so their order
	 * does not change the result.
	 */
	public FAQ() 
	{
		prepareQuestionData();
		prepareAnswerData();
	}

	private void prepareAnswerData() 
	{
		// Index 0 answers the first question; each later add lines up with the matching add in
		// prepareQuestionData.
		String answer="CashBoss is an easy and fast way to gain Credits and earn Free Recharge. CashBoss allows you to get Free Recharge and top up your mobile by completing Offers put up by Top Merchants like Amazon, Flipkart, OLX, Snapdeal, Myntra etc. It is an Incentive App developed by DealNest (India’s #1 Coupon Website).";
		answerList.add(answer);
		// Index 1 is a two-part reply to what Credits are and how to earn them; a blank line made
		// with \n\n separates the parts.
		answer="Credits are the cash points that you earn after completing an Offer on CashBoss. Once you’ve collected a certain minimum number of Credits you can Recharge your phone. 1 Credit = Rs. 1.\n\nYou need to complete an Offer on CashBoss to start earning Credits. In order to complete an Offer, simple select an Offer, read the instructions and download the App. Downloading only a new App on your mobile will earn you Credits.";
		answerList.add(answer);
		answer="Once you’ve earned a certain minimum number of Credits, you can start redeeming them to earn money in your wallet for recharging any prepaid/postpaid mobile for free talktime.";
		answerList.add(answer);
		// Index 3 answers the still-in-progress question. Its paragraphs are split by \n\n, which
		// a TextView shows as an empty line.
		answer="Did you complete all the tasks mentioned in the offer?\n\nYou can check the progress of the Offers and see which step you are on in the Offer page.\n\nIt takes a little time to get confirmation from the partners to verify your installation. In extreme situations it might take close to a day (24 hours). Please check back after sometime in case the offer is still shown as in-progress.\n\nIs this the first time you have downloaded this app from any source?\n\nYou can only earn Credits if you’ve never downloaded this App before. In case you had the App before and deleted it before installing it through CashBoss we won’t be able to mark the offer as ‘complete’ and credit your account. The offer will stay in your ‘In Progress’ page till it expires, after which it will be moved to ‘Failure’. Sorry! We rely on verification from our partner (which we get on new installs only) before changing the offer state to ‘Complete’.\n\nIf you feel that you have completed all the tasks and can’t wait anymore feel free to get in touch with us via the Support option and we will investigate the issue and help resolve it ASAP.";
		answerList.add(answer);
		answer="Please wait for a day after the duration mentioned under the Offer. Sometimes, it takes time for the Credits to reflect in your account. If you still can’t see your Credits, contact us via the Support Form in the Menu and we will get back to you ASAP.";
		answerList.add(answer);
		answer="Currently we are supporting all Android devices running Android Version 2.3 or higher. In case you are facing any issues feel free to get in touch via the Support Form in the Menu.";
		answerList.add(answer);
		answer="Yes. We support both Prepaid and Postpaid users.";
		answerList.add(answer);
		answer="We support all the major mobile operators in India.";
		answerList.add(answer);
		answer="As many you want! The Offer Wall will be always filled with new offers from our Partners. In case you complete all of them and can’t see any new offer do try refreshing the page once.";
		answerList.add(answer);
		answer="Yes, you can. You can enter any number to recharge. Specify the operator and whether it is a postpaid or a pre-paid number and continue!";
		answerList.add(answer);
		answer="Yes, you can. Just enter the appropriate amount for the service and you are all set to recharge.";
		answerList.add(answer);
		answer="Just select the correct operator name with the number and we will take care of the recharge.";
		answerList.add(answer);
		// Index 12 pairs with the question about a downloaded app whose money is not credited. The
		// "a." and "b." markers are plain text inside the string.
		answer="We are sorry that happened :(\n\nLet us go through the possible causes one by one.\n\na. You can only earn Credits if you’ve never downloaded this App before. In case you had the App before and have deleted it before installing it through CashBoss we won’t be able to credit your account. Sorry!\n\nBut guess what? There are plenty of new offers. You can complete any one of them and earn free recharge!\n\nb. Did you complete all the tasks mentioned in the offer? You can check the progress of the Offers and see which step you are on in the Offer history screen. Also note that sometimes it takes a little time to get confirmation from the partners to verify your installation. Please check back after sometime in case the offer is still shown as in-progress.\n\nIf you feel that you have completed all the tasks and can’t wait anymore feel free to get in touch with us via the Support option and we will investigate the issue and help resolve it ASAP.";
		answerList.add(answer);
		answer="Your friend must be a CashBoss user who has installed our app for the first time using your own referral link. Once this has happened, you should see the referral bonus credited to your account. If your friend already had CashBoss and he tried to uninstall & re-install, you will not get the reward.";
		answerList.add(answer);
		answer="We highly recommend using CashBoss over 3G or WiFi. While using 2G or weak/slow networks you might experience longer page load times.";
		answerList.add(answer);
		// Index 15, the last answer, matches the last question, about moving credits to a new
		// device.
		answer="Sorry! We don’t support this facility at this moment as your device is tied with your Cashboss account. Do use the money you have in your wallet to recharge your number/any other number before discarding the device.";
		answerList.add(answer);
		// Passes the list that was just filled, so the field keeps pointing at the same object and
		// no entries change.
		setAnswerList(answerList);
	}

	private void prepareQuestionData() 
	{
		// Index 0. Questions are appended in the order that pairs them with the answers.
		String question="What is Cashboss?";
		questionList.add(question);
		question="What are Credits? How do I earn Credits?";
		questionList.add(question);
		question="How can I get free talktime/ recharge now?";
		questionList.add(question);
		question="Why is my offer still in progress?";
		questionList.add(question);
		question="What if I don’t get Credits despite completing an Offer?";
		questionList.add(question);
		question="Can I use CashBoss on any device?";
		questionList.add(question);
		question="Does it work for Postpaid subscribers?";
		questionList.add(question);
		question="How many operators do you support?";
		questionList.add(question);
		question="How many Offers can I complete?";
		questionList.add(question);
		question="Can I use this to recharge the numbers of my friends and family?";
		questionList.add(question);
		question="Can I also use this to get Value Added Services?";
		questionList.add(question);
		question="What happens if I port my number to another operator?";
		questionList.add(question);
		// Inside a Java string literal, \' is the same as a plain apostrophe, so this text matches
		// the unescaped form in the next question.
		question="I downloaded one of the apps on my Offer wall but I\'m not getting the money credited to my wallet. Can you help?";
		questionList.add(question);
		question="I referred a friend, but I don't see any free recharge. When will I get that recharge?";
		questionList.add(question);
		question="It's taking a long time for the offers to load. Can you help?";
		questionList.add(question);
		question="Can I transfer my credits to a new device?";
		questionList.add(question);
		// As in prepareAnswerData, this hands back the same list and changes nothing.
		setQuestionList(questionList);
	}

	/**
	 * Returns the live internal list, so a caller that adds or removes entries changes what every
	 * later reader of this object sees.
	 */
	public ArrayList<String> getAnswerList() 
	{
		return answerList;
	}

	public ArrayList<String> getQuestionList()
	{
		return questionList;
	}

	/**
	 * Replaces only the answer list. A list whose length differs from the question list breaks the
	 * index pairing.
	 */
	public void setAnswerList(ArrayList<String> answerList)
	{
		this.answerList = answerList;
	}

	public void setQuestionList(ArrayList<String> questionList)
	{
		this.questionList = questionList;
	}
}
