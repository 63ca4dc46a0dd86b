/* New broadcast report. */
/* The adapter defines the job parameters and the translated texts */
/* as macro variables before this code runs, then runs it.         */

data _null_;
  put 'NOTE: Broadcast report started.';
run;

/* Add the code of the broadcast report here. */
