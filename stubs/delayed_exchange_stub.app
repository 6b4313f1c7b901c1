{application, delayed_exchange_stub,
 [{description, "Stand-in for the x-delayed-message exchange type"},
  {vsn, "1.0.0"},
  {modules, [delayed_exchange_stub]},
  {registered, []},
  {applications, [kernel, stdlib, rabbit_common, rabbit]}]}.
