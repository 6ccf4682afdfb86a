-- KEYS[1] the permit count. Sets it to 0 and gives the permits it had.
local value = redis.call('get', KEYS[1])
if value == false then
    return 0
end
redis.call('set', KEYS[1], 0)
return value
