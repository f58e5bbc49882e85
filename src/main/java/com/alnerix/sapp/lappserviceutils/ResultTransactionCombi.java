/*
 * Pairs a Transaction with an optional PackagePayResult. Identity comes only from the transaction:
 * hashCode uses its id, and equals compares transactions.
 */
package com.alnerix.sapp.lappserviceutils;

@Deprecated
public class ResultTransactionCombi {

	public PackagePayResult packagePayResult=null;
	public Transaction transaction=new Transaction();
	
	public ResultTransactionCombi()
	{
		
	}
	
	@Override
	public int hashCode() {	
		return transaction.getId().hashCode();
	}
	
	@Override
	public boolean equals(Object b) {
		
		if (this==b)
			return true;

		// A bare Transaction equals this pair when it equals the wrapped transaction.
		if (b instanceof Transaction)
		{
			return transaction.equals(b);
		}

		if (!(b instanceof ResultTransactionCombi))
			return false;
		
		ResultTransactionCombi other=(ResultTransactionCombi)b;
			
		return transaction.equals(other.transaction);
	}
	
	
}
