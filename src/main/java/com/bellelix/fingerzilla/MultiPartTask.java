/*
 * Holds a queue of Runnables, each usually wrapping one item for a TaskProcessor, and runs them
 * one at a time under the object's lock. Callers fill the queue through the constructor or the add
 * methods, then drain it with processNext or processUntilDone. Once the last entry runs, the queue
 * is dropped and threads blocked in waitUntilDone are woken.
 */
package com.bellelix.fingerzilla;

import java.util.Collection;
import java.util.LinkedList;

class MultiPartTask
{
	interface TaskProcessor
	{
		void process(Object what_to_process);
	}
	LinkedList<Runnable> list;
	
	MultiPartTask(Collection<?> collection, final TaskProcessor tp)
	{
		list = new LinkedList<Runnable>();

		for(final Object of : collection)
		{
			list.add(new Runnable()
						{
							public void run()
							{
								tp.process(of);
							}
							public String toString()
							{
								return "Process "+of.toString();
							}
						});
		}
	}
	
	MultiPartTask()
	{
		list = new LinkedList<Runnable>();
	}
	synchronized boolean isDone()
	{
		return list == null || list.isEmpty();
	}
	synchronized void add(Runnable r)
	{
		list.add(r);
	}
	synchronized void addFirst(Runnable r)
	{
		list.addFirst(r);
	}
	
	synchronized void add(final Object o, final TaskProcessor tp)
	{
		Runnable r =
				new Runnable()
				{
					public void run()
					{
						tp.process(o);
					}

					public String toString()
					{
						return "Process "+o.toString();
					}
				};
		list.add(r);
	}
	
	synchronized void processNext()
	{
		// LinkedList.remove throws NoSuchElementException on an empty queue; processUntilDone
		// guards this call with isDone.
		Runnable r = list.remove();
		r.run();
		if(isDone())
		{
			list = null;
			notifyAll();
		}
	}

	synchronized void processUntilDone()
	{
		while(!isDone())
			processNext();
		
	}
	synchronized void waitUntilDone()
	{
		// wait releases the lock so processNext can run on another thread; interrupts are ignored
		// and the loop rechecks isDone.
		while(!isDone())
			try { wait(); } catch (InterruptedException e) {}		
	}

}
