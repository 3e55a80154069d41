/*
 * Spreads channels over a growing chain of FixedSelectorPolicy instances that share one executor,
 * each holding up to maxSize channels. register gives the channel to the first policy that accepts
 * it and creates and appends a new policy when none does. unregister finds the policy holding the
 * channel and removes it from the chain once it is empty. shutdown closes every policy and sets
 * the chain to null, after which register throws and available returns false. All changes to the
 * chain happen under its lock.
 */
package com.telnevan.network.nio;

import com.telnevan.Chain;
import com.telnevan.IChain;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.util.Enumeration;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixedSelectorPolicyPool implements ISelectorPolicy {
	private static Logger logger = LoggerFactory.getLogger(FixedSelectorPolicyPool.class);
	private int size;
	private Executor executor;
	IChain<FixedSelectorPolicy> chain;

	/**
	 * maxSize is the capacity of each policy, not the number of policies. The chain grows without
	 * a limit.
	 */
	public FixedSelectorPolicyPool(int maxSize,Executor executor) {
		this.size = maxSize;
		this.executor = executor;
		chain = new Chain<FixedSelectorPolicy>();
	}

	public FixedSelectorPolicyPool(int maxSize) {
		// With the default cached pool, each running policy occupies one pool thread for its
		// select loop.
		this(maxSize, Executors.newCachedThreadPool());
	}

	@Override
	public void register(SelectableChannel channel, IListener listener,
			int op) throws IOException {
		if (chain == null)
			throw new IOException("the instance is already shutdown");
		
		
		long startTime = System.currentTimeMillis();
		synchronized (chain) {
			FixedSelectorPolicy policy;
			for(Enumeration<FixedSelectorPolicy> enumeration= chain.getEnumeration();enumeration.hasMoreElements();){
				policy = enumeration.nextElement();
				if (policy.available()) {
					try {
						policy.register(channel, listener, op);
						return;
					} catch (Exception e) {
						// A policy that became full or closed after the available check throws
						// here and is skipped for the next one.
						continue;
					}
				}
			}
			
			policy = new FixedSelectorPolicy(size,executor);
			// The channel is registered before the policy is added, so a failure here closes the
			// policy and throws without leaving an empty policy in the chain.
			try {
				policy.register(channel, listener, op);
			} catch (Exception e) {
				policy.shutdown();
				throw e;
			}
			chain.add(policy);
		}
		
		if (logger.isDebugEnabled()) logger.debug("registering selector,current pool size:"+chain.size()+" in:"+ (System.currentTimeMillis()-startTime));
	}

	@Override
	public void unregister(SelectableChannel channel) {
		IChain<FixedSelectorPolicy> chain = this.chain;
		if (chain == null) {
			return ;
		}
		synchronized (chain) {
			FixedSelectorPolicy policy;
			for(Enumeration<FixedSelectorPolicy> enumeration = this.chain.getEnumeration();enumeration.hasMoreElements();){
				policy = enumeration.nextElement();
				if (!policy.isRegistered(channel)) {
					continue;
				}
				
				policy.unregister(channel);
				// The policy has already closed itself on reaching zero. Shutting it down and
				// removing it here keeps the chain from holding dead selectors.
				if (policy.getCount()==0) {
					policy.shutdown();
					this.chain.remove(policy);
				}
				break;
			}
		}
		if (logger.isDebugEnabled()) logger.debug("unregistering selector,current pool size:"+this.chain.size());

	}

	@Override
	public void shutdown() {
		if (chain == null) {
			return ;
		}
		synchronized (chain) {
			FixedSelectorPolicy policy;
			for(Enumeration<FixedSelectorPolicy> enumeration = chain.getEnumeration();enumeration.hasMoreElements();){
				policy = enumeration.nextElement();
				policy.shutdown();
			}
			
			chain.clear();
			// A null chain marks the pool as shut down for register, unregister and available.
			chain = null;
		}
	}

	@Override
	public boolean available() {
		return chain != null;
	}
}
